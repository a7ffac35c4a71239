/*
 * Wraps a SmsTemplatesDao with two caches: the template id chosen for a portal and language, and
 * the variable map of a portal, language and template. Misses load from the backend. create and
 * delete write first, then drop the pair entry and the triple entry they touch.
 */
package org.cyberix.portal.database.impl.caffeine;

import com.github.benmanes.caffeine.cache.Cache;

import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.database.dao.CachedDao;
import org.cyberix.portal.database.dao.SmsTemplatesDao;
import org.jetbrains.annotations.NotNull;

/**
 * Caches the template chosen for a portal and language, and the values of its variables.
 */
public class CachedSmsTemplatesDao implements SmsTemplatesDao, CachedDao {

    private static final String PREFIX = "smsTemplates.";

    private final SmsTemplatesDao backend;

    /**
     * Keyed by commons-lang3 Pair and Triple, whose equality is by value, so keys built afresh on
     * each call find the cached entries.
     */
    private final Cache<Pair<Integer, PortalLanguage>, Integer> templateIds;
    private final Cache<Triple<Integer, PortalLanguage, Integer>, Map<String, String>> variables;

    CachedSmsTemplatesDao(SmsTemplatesDao backend, CacheRegistry registry) {
        this.backend = backend;
        this.templateIds = registry.newCache(PREFIX + "templateIds");
        this.variables = registry.newCache(PREFIX + "variables");
    }

    @Override
    public int getTemplateIdByPortalIdAndLanguage(int portalId, PortalLanguage language) {
        return templateIds.get(Pair.of(portalId, language),
                k -> backend.getTemplateIdByPortalIdAndLanguage(portalId, language));
    }

    @Override
    @NotNull
    public Map<String, String> getVariablesByPortalIdAndLanguageAndTemplateId(int portalId, PortalLanguage language, int templateId) {
        // Wrapped unmodifiable because every caller receives the same cached map.
        return variables.get(Triple.of(portalId, language, templateId), k -> Collections.unmodifiableMap(
                backend.getVariablesByPortalIdAndLanguageAndTemplateId(portalId, language, templateId)));
    }

    @Override
    public void create(int portalId, PortalLanguage language, int templateId, Map<String, String> variables) {
        backend.create(portalId, language, templateId, variables);
        invalidate(portalId, language, templateId);
    }

    @Override
    public void delete(int portalId, PortalLanguage language, int templateId) {
        backend.delete(portalId, language, templateId);
        invalidate(portalId, language, templateId);
    }

    @Override
    public void invalidateCache() {
        templateIds.invalidateAll();
        variables.invalidateAll();
    }

    private void invalidate(int portalId, PortalLanguage language, int templateId) {
        // Example: delete(5, lang, 3) drops the template id of (5, lang) and the variables of (5,
        // lang, 3); variables cached for other templates of portal 5 in that language stay.
        templateIds.invalidate(Pair.of(portalId, language));
        variables.invalidate(Triple.of(portalId, language, templateId));
    }
}
