package org.cyberix.softwlc.notification.template;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the maker's notification gateway (NGW) client library (module stubs): an SMS
 * template.
 */
public class TemplateItem {

    private final int templateId;
    private final TemplateCategory category;
    private final TemplateLanguage language;
    private String text;
    private final List<VariableItem> variables;

    public TemplateItem(int templateId, TemplateCategory category, TemplateLanguage language, String text,
                        List<VariableItem> variables) {
        this.templateId = templateId;
        this.category = category;
        this.language = language;
        this.text = text;
        this.variables = variables;
    }

    /** A template as the stand-in's data file describes it. */
    public static TemplateItem fromJson(JSONObject json) {
        List<VariableItem> variables = new ArrayList<>();
        JSONArray items = json.optJSONArray("variables");
        for (int i = 0; items != null && i < items.length(); i++) {
            variables.add(new VariableItem(items.getJSONObject(i).getString("name"),
                    items.getJSONObject(i).optString("defaultValue", null)));
        }
        return new TemplateItem(json.getInt("id"), TemplateCategory.valueOf(json.getString("category")),
                TemplateLanguage.byTag(json.getString("language")), json.getString("text"), variables);
    }

    public int getTemplateId() {
        return templateId;
    }

    public TemplateCategory getCategory() {
        return category;
    }

    public TemplateLanguage getLanguage() {
        return language;
    }

    public String getText() {
        return text;
    }

    public TemplateItem setText(String text) {
        this.text = text;
        return this;
    }

    public List<VariableItem> getVariables() {
        return variables;
    }
}
