/*
 * Reads and changes a portal's advert-module settings. Both setters load the portal's stored
 * advert values, change a few keys, write the whole set back and only then clear the portal
 * service cache. A failure before the write therefore leaves both the stored settings and the
 * cache as they were.
 */
package org.cyberix.portal.admin.elvis.service;

import org.cyberix.portal.admin.service.PortalService;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.AdvertProperties;
import org.cyberix.portal.core.property.values.AdvertisingPlatform;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;
import org.springframework.stereotype.Service;

/** Сервис для работы с модулем реклама */
@Service
public class AdvertService {

    private final PropertiesDao propertiesDao;
    /**
     * Used only to clear the portal cache after settings are written.
     */
    private final PortalService portalService;


    public AdvertService(PortalDatabase database, PortalService portalService) {
        this.propertiesDao = database.getProperties();
        this.portalService = portalService;
    }


    /** Метод для получения настроек рекламного модуля */
    public @NotNull Values getProperties(@NotNull Portal portal) {
        return propertiesDao.getProperties(Module.ADVERT, portal.getId());
    }


    /** Метод для изменения настроек рекламной площадки Volga */
    public void setVolgaPlatformProperties(@NotNull Portal portal, boolean enabled, String location) {
        // Starts from the portal's current advert values, so keys this method does not touch are
        // written back unchanged.
        Values.Mutable properties = propertiesDao.getProperties(Module.ADVERT, portal.getId()).toMutable();
        properties.set(AdvertProperties.VOLGA_ENABLED, enabled);
        // When disabling, only the flag changes and the previously stored location is left in
        // place rather than cleared.
        if (enabled) {
            properties.set(AdvertProperties.VOLGA_LOCATION, location);
        }
        propertiesDao.setProperties(properties, portal.getId());

        portalService.invalidateCache();
    }


    /** Метод для изменения параметров рекламной площадки */
    public void setAdvertPlatformProperties(@NotNull Portal portal, boolean enabled, String namePlatform, JSONObject parameters) {
        Values.Mutable properties = propertiesDao.getProperties(Module.ADVERT, portal.getId()).toMutable();
        properties.set(AdvertProperties.ENABLED, enabled);
        if (enabled) {
            // valueOf needs the exact constant name and throws otherwise, for example on a name in
            // the wrong letter case; this happens before setProperties, so nothing is saved.
            AdvertisingPlatform platform = AdvertisingPlatform.valueOf(namePlatform);
            properties.set(AdvertProperties.PLATFORM, platform);
            // The parameters object is stored as given, with no check against the chosen platform.
            properties.set(AdvertProperties.PLATFORM_PARAMS, parameters);
        }
        propertiesDao.setProperties(properties, portal.getId());

        portalService.invalidateCache();
    }
    
}
