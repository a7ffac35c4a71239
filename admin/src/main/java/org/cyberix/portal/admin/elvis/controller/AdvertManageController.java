/*
 * Exposes a portal's advertising settings over REST as two nested JSON groups, "volga" and
 * "advert_platform", each with an enabled flag plus its own fields. A GET reads everything through
 * AdvertService.getProperties and reshapes it into those two groups. A PATCH takes the same shape,
 * validates each group that is present and hands it to that group's own service setter. Either
 * group may be left out of a PATCH, so one can be updated without touching the other.
 */
package org.cyberix.portal.admin.elvis.controller;

import org.cyberix.portal.admin.elvis.exception.ElvisException;
import org.cyberix.portal.admin.elvis.service.AdvertService;
import org.cyberix.portal.admin.service.MessageService;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.AdvertProperties;
import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Контроллер управления настройками рекламы
 *
 */
@RestController
@RequestMapping(path = "/api/advertising", produces = "application/json;charset=UTF-8")
public class AdvertManageController {

    /**
     * The inner keys are the property names from AdvertProperties, so request and response keys
     * match the stored property names; only the two group keys are literal strings.
     */
    private static final String VOLGA = "volga";
    private static final String VOLGA_ENABLED = AdvertProperties.VOLGA_ENABLED.getName();
    private static final String VOLGA_LOCATION = AdvertProperties.VOLGA_LOCATION.getName();
    private static final String ADVERT_PLATFORM = "advert_platform";
    private static final String ADVERT_ENABLED = AdvertProperties.ENABLED.getName();
    private static final String PLATFORM = AdvertProperties.PLATFORM.getName();
    private static final String PLATFORM_PARAMS = AdvertProperties.PLATFORM_PARAMS.getName();

    private final AdvertService advertService;

    public AdvertManageController(AdvertService advertService) {
        this.advertService = advertService;
    }

    @GetMapping
    @PreAuthorize("hasAuthority('portal.advertising.read') && checkAccessScope(#portal)")
    public JSONObject getProperties(Portal portal) {
        Values properties = advertService.getProperties(portal);
        JSONObject response = new JSONObject();

        JSONObject volgaPlatform = new JSONObject();
        // The enabled flags use getOrDefault so they carry their default when unset, while the
        // other fields use plain get and may be absent. The Object cast selects put(String,
        // Object), and org.json drops the key when that value is null, so an unset field simply
        // does not appear.
        volgaPlatform.put(VOLGA_ENABLED, (Object) properties.getOrDefault(AdvertProperties.VOLGA_ENABLED));
        volgaPlatform.put(VOLGA_LOCATION, (Object) properties.get(AdvertProperties.VOLGA_LOCATION));
        response.put(VOLGA, volgaPlatform);

        JSONObject advertPlatform = new JSONObject();
        advertPlatform.put(ADVERT_ENABLED, (Object) properties.getOrDefault(AdvertProperties.ENABLED));
        advertPlatform.put(PLATFORM, (Object) properties.get(AdvertProperties.PLATFORM));
        advertPlatform.put(PLATFORM_PARAMS, (Object) properties.get(AdvertProperties.PLATFORM_PARAMS));
        response.put(ADVERT_PLATFORM, advertPlatform);

        return response;
    }

    @PatchMapping
    @PreAuthorize("hasAuthority('portal.advertising.write') && checkAccessScope(#portal) && hasPortalEditAccess(#portal)")
    public void setProperties(JSONObject data, Portal portal) throws ElvisException {
        JSONObject volgaPlatform = data.optJSONObject(VOLGA);
        if (volgaPlatform != null) {
            // getBoolean throws when the enabled flag is missing or not a boolean, so a group
            // without it fails rather than defaulting; optString turns a missing location into an
            // empty string.
            boolean enabled = volgaPlatform.getBoolean(VOLGA_ENABLED);
            String location = volgaPlatform.optString(VOLGA_LOCATION);
            // A location is required only when enabling; a disabled group with no location passes,
            // and the empty string goes on to the service.
            if (enabled && location.isEmpty()) {
                throw new ElvisException(HttpStatus.BAD_REQUEST, MessageService.getMessage("elvis.missing.param", VOLGA_LOCATION));
            }
            advertService.setVolgaPlatformProperties(portal, enabled, location);
        }

        JSONObject advertPlatform = data.optJSONObject(ADVERT_PLATFORM);
        if (advertPlatform != null) {
            boolean enabled = advertPlatform.getBoolean(ADVERT_ENABLED);
            String namePlatform = advertPlatform.optString(PLATFORM);
            JSONObject parameters = advertPlatform.optJSONObject(PLATFORM_PARAMS);
            // Enabling needs both a platform name and a params object; when disabled, parameters
            // may be null and is passed to the service unchanged.
            if (enabled && (namePlatform.isEmpty() || parameters == null)) {
                throw new ElvisException(HttpStatus.BAD_REQUEST, MessageService.getMessage("elvis.missing.param", PLATFORM + ", " + PLATFORM_PARAMS));
            }
            advertService.setAdvertPlatformProperties(portal, enabled, namePlatform, parameters);
        }
    }
}
