/*
 * A Spring component over three DAOs taken from PortalDatabase. It returns the portals without
 * tariffs that a user may see, a portal's messages for one language keyed by plain string, and the
 * portal's enabled languages, either as a list or as a map from every language tag to an enabled
 * flag.
 */
package org.cyberix.portal.admin.tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.cyberix.portal.admin.auth.Authorities;
import org.cyberix.portal.admin.bean.UserBean;
import org.cyberix.portal.core.AccessScope;
import org.cyberix.portal.core.MessageName;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.LangProperties;
import org.cyberix.portal.core.property.values.LanguageSet;
import org.cyberix.portal.core.queries.FetchResult;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.MessagesDao;
import org.cyberix.portal.database.dao.PortalsDao;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.springframework.stereotype.Component;

/**
 * PortalDatabase Tools.
 */
@Deprecated
@Component
public class PortalTools {

    private final PortalsDao portalsDao;
    private final MessagesDao messagesDao;
    private final PropertiesDao propertiesDao;

    /**
     * Конструктор.
     *
     * @param database BD
     */
    public PortalTools(PortalDatabase database) {
        // The DAOs are fetched once here, so the database object must already provide them when
        // the bean is built.
        this.portalsDao = database.getPortals();
        this.messagesDao = database.getMessages();
        this.propertiesDao = database.getProperties();
    }

    /**
     * Получение порталов без тарифов.
     *
     * @param userBean  Пользователь.
     * @param rowLimit  Лимит.
     *
     * @return Списки порталов без тарифов.
     */
    public FetchResult<Portal> getPortalsWithoutTariffs(UserBean userBean, Integer rowLimit) {
        FetchResult<Portal> portals;
        if (userBean != null) {
            // A superuser queries with the ROOT scope regardless of assigned scopes; everyone else
            // is limited to their own scopes. rowLimit is passed through unchanged.
            if (userBean.hasAuthority(Authorities.SUPERUSER)) {
                portals = portalsDao.getAllWithoutTariffs(AccessScope.ROOT, rowLimit);
            } else {
                portals = portalsDao.getAllWithoutTariffs(userBean.getScopes(), rowLimit);
            }
        } else {
            // A missing user yields an empty result with a total of 0 instead of an error.
            portals = new FetchResult<>(Collections.emptyList(), 0);
        }
        return portals;
    }

    /**
     * Получение сообщений портала.
     *
     * @param portal Порталы.
     * @param lang   Язык.
     *
     * @return HashMap
     */
    public Map<String, String> getMessages(Portal portal, PortalLanguage lang) {
        //Колекция с сообщениями всего портала на каком-то языке
        Map<String, String> result = new HashMap<>();

        Map<MessageName, String> messages = messagesDao.getAllMessages(portal.getId(), lang);
        for (Map.Entry<MessageName, String> entry : messages.entrySet()) {
            // Keys become the MessageName string values; the HashMap keeps no order, and two names
            // with the same value would leave only one entry.
            result.put(entry.getKey().value(), entry.getValue());
        }

        return result;
    }

    /**
     * Получение списка языков портала.
     *
     * @param po Портал.
     *
     * @return Получение списка языков портала.
     */
    public List<PortalLanguage> getEnabledLanguages(Portal po) {
        Values properties = propertiesDao.getProperties(org.cyberix.portal.core.property.Module.LANGUAGES, po.getId());
        // Falls back to the property's default set when the portal has no stored language setting.
        LanguageSet languages = properties.getOrDefault(LangProperties.ENABLED_SET);

        // Copied into a new list and wrapped, so callers cannot change it; the order follows the
        // LanguageSet's iteration.
        return Collections.unmodifiableList(new ArrayList<>(languages));
    }

    /**
     * Получение MAP языков портала.
     *
     * @param po Портал.
     *
     * @return Получение MAP языков портала.
     */
    public Map<String, Boolean> getEnabledLanguagesTagMap(Portal po) {
        List<PortalLanguage> enabledLanguages = getEnabledLanguages(po);

        // Lists every PortalLanguage in enum order, each tag mapped to whether it is enabled. For
        // example, with one language enabled, that tag is true and all others are false. If two
        // languages shared a tag, the merger's null result would remove that key.
        return Arrays.stream(PortalLanguage.values())
                .collect(Collectors.toMap(PortalLanguage::getTag, enabledLanguages::contains, (u, v) -> null, LinkedHashMap::new));
    }
}
