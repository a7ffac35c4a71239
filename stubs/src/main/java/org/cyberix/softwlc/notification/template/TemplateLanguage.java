package org.cyberix.softwlc.notification.template;

import java.util.Arrays;

/**
 * Stand-in for the maker's notification gateway (NGW) client library (module stubs): the language
 * of an SMS template.
 */
public enum TemplateLanguage {
    RU("ru"),
    EN("en");

    private final String tag;

    TemplateLanguage(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    static TemplateLanguage byTag(String tag) {
        return Arrays.stream(values()).filter(language -> language.tag.equals(tag)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown template language " + tag));
    }
}
