/*
 * Keeps, per portal and language, the chosen SMS template and the values of its variables, as rows
 * of one table through jOOQ. create writes all rows of a choice in one transaction, adding a
 * marker row when there are no variables, so that getTemplateIdByPortalIdAndLanguage can still
 * find the template. Reading the variables skips that marker, and delete removes every row of a
 * choice, marker included.
 */
package org.cyberix.portal.database.impl.jooq;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.database.dao.SmsTemplatesDao;
import org.cyberix.portal.database.impl.jooq.generated.tables.SmsTemplatesVars;
import org.jetbrains.annotations.NotNull;
import org.jooq.DSLContext;
import org.jooq.impl.DSL;

/**
 * Data access for the SMS templates chosen per portal and language: one row per variable of the
 * template with its value.
 */
public class SmsTemplatesDaoImpl implements SmsTemplatesDao {

    private static final SmsTemplatesVars VARS = SmsTemplatesVars.SMS_TEMPLATES_VARS;

    /**
     * Variable name of the row that keeps the choice of a template without variables.
     */
    private static final String NO_VARIABLE = "";

    private final DSLContext context;

    public SmsTemplatesDaoImpl(DSLContext context) {
        this.context = context;
    }

    @Override
    public int getTemplateIdByPortalIdAndLanguage(int portalId, PortalLanguage language) {
        // Every row of a choice carries the template id, so any single row answers; limit 1 keeps
        // a template with many variables from returning several rows.
        Integer templateId = context
                .select(VARS.TEMPLATE_ID)
                .from(VARS)
                .where(VARS.PORTAL_ID.eq(portalId))
                .and(VARS.LANG.eq(language.getTag()))
                .limit(1)
                .fetchOne(VARS.TEMPLATE_ID);
        // -1 stands for no template chosen for the portal and language.
        return templateId == null ? -1 : templateId;
    }

    @Override
    @NotNull
    public Map<String, String> getVariablesByPortalIdAndLanguageAndTemplateId(int portalId, PortalLanguage language, int templateId) {
        // Insertion order is kept, so the map iterates in the name order of the query.
        Map<String, String> variables = new LinkedHashMap<>();
        context
                .select(VARS.VAR_NAME, VARS.VAR_VALUE)
                .from(VARS)
                .where(VARS.PORTAL_ID.eq(portalId))
                .and(VARS.LANG.eq(language.getTag()))
                .and(VARS.TEMPLATE_ID.eq(templateId))
                .and(VARS.VAR_NAME.ne(NO_VARIABLE))
                .orderBy(VARS.VAR_NAME)
                .forEach(record -> variables.put(record.value1(), record.value2()));
        return variables;
    }

    @Override
    public void create(int portalId, PortalLanguage language, int templateId, Map<String, String> variables) {
        // An empty map becomes one marker row, so the choice is stored even without variables; the
        // marker is never returned as a variable.
        Map<String, String> rows = variables.isEmpty() ? Collections.singletonMap(NO_VARIABLE, "") : variables;
        // All rows go in or none do. A name already stored for the same template, portal and
        // language breaks the table's unique key and rolls back every insert.
        context.transaction(configuration -> {
            DSLContext txContext = DSL.using(configuration);
            rows.forEach((name, value) -> txContext
                    .insertInto(VARS, VARS.TEMPLATE_ID, VARS.PORTAL_ID, VARS.LANG, VARS.VAR_NAME, VARS.VAR_VALUE)
                    .values(templateId, portalId, language.getTag(), name, value)
                    .execute());
        });
    }

    @Override
    public void delete(int portalId, PortalLanguage language, int templateId) {
        // Removes the variable rows and the marker row alike; nothing matching is not an error.
        context
                .deleteFrom(VARS)
                .where(VARS.PORTAL_ID.eq(portalId))
                .and(VARS.LANG.eq(language.getTag()))
                .and(VARS.TEMPLATE_ID.eq(templateId))
                .execute();
    }
}
