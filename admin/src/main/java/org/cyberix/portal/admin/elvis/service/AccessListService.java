/*
 * Finds portals whose access-list MAC parameters match a given name and domain. It builds a
 * separate set of access-list values holding only that pair and passes it to the properties DAO as
 * the value to look for.
 */
package org.cyberix.portal.admin.elvis.service;

import java.util.List;

import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.AccessListProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.json.JSONObject;
import org.springframework.stereotype.Service;

/** Сервис для работы с листами доступов */
@Service
public class AccessListService {

    private final PropertiesDao propertiesDao;


    public AccessListService(PortalDatabase database) {
        this.propertiesDao = database.getProperties();
    }


    /** Метод для получения порталов по двум полям в листе доступов */
    public List<Portal> getPortalListByMacAccessList(String name, String domain) {
        // A fresh value set for the access-list module, not loaded from any portal, so only
        // MAC_LIST_PARAMS is filled in as the search key.
        Values.Mutable values = Values.create(Module.ACCESS_LIST).toMutable();
        JSONObject jsonObjectValue = new JSONObject();
        jsonObjectValue.put("name", name);
        jsonObjectValue.put("domain", domain);
        values.set(AccessListProperties.MAC_LIST_PARAMS, jsonObjectValue);
        return propertiesDao.getPortalsByPropertyValue(AccessListProperties.MAC_LIST_PARAMS, values);
    }
}
