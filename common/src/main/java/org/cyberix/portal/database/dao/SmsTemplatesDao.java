package org.cyberix.portal.database.dao;

import java.util.Map;

import org.cyberix.portal.core.PortalLanguage;
import org.jetbrains.annotations.NotNull;

/**
 * Шаблоны SMS шлюза уведомлений, chosen per portal and language, with the values of their
 * variables.
 */
public interface SmsTemplatesDao {

    /**
     * The template chosen for the portal and language, or -1 when none is.
     */
    int getTemplateIdByPortalIdAndLanguage(int portalId, PortalLanguage language);

    @NotNull
    Map<String, String> getVariablesByPortalIdAndLanguageAndTemplateId(int portalId, PortalLanguage language, int templateId);

    /**
     * Chooses the template for the portal and language with the values of its variables.
     */
    void create(int portalId, PortalLanguage language, int templateId, Map<String, String> variables);

    void delete(int portalId, PortalLanguage language, int templateId);
}
