/*
 * Reads and writes a portal's VP_CONFIG module settings as flat JSON, with storage delegated to
 * SettingsService.
 */
package org.cyberix.portal.admin.elvis.controller;

import org.cyberix.portal.admin.elvis.exception.ElvisException;
import org.cyberix.portal.admin.elvis.service.SettingsService;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Values;
import org.json.JSONObject;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Контроллер управления настройками VP_CONFIG
 *
 */
@RestController
@RequestMapping(path = "/api/portal_properties", produces = "application/json;charset=UTF-8")
public class SettingsController {

    private final SettingsService settingsService;

    public SettingsController(SettingsService settingsService) {
        this.settingsService = settingsService;
    }

    @GetMapping
    @PreAuthorize("hasAuthority('portal.settings.read') && checkAccessScope(#portal)")
    public JSONObject getProperties(Portal portal) {
        return settingsService.getProperties(portal);
    }

    @PatchMapping
    @PreAuthorize("hasAuthority('portal.settings.write') && checkAccessScope(#portal) && hasPortalEditAccess(#portal)")
    public void setProperties(JSONObject data, Portal portal) throws ElvisException {
        // data is passed to setDurationPropertyFromInt before Values.load reads it, so any change
        // that call makes to data is what gets loaded and stored for VP_CONFIG.
        settingsService.setDurationPropertyFromInt(data);
        Values values = Values.load(Module.VP_CONFIG, data);
        settingsService.setProperties(values, portal);
    }
}
