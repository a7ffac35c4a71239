/*
 * Serves REST endpoints under /api/vp that list, fetch, create, copy and rename virtual portals.
 * Each write endpoint reads the current user from the security context, checks the request fields,
 * and hands the work to VirtualPortalService. Every response portal is built by
 * ElvisResponseUtils.portalToJsonObject. Creating a portal goes through copy with the default
 * portal as the source, so both endpoints share the same checks.
 */
package org.cyberix.portal.admin.elvis.controller;

import java.util.List;

import org.cyberix.portal.admin.bean.UserBean;
import org.cyberix.portal.admin.bean.UserBeanSecurityContext;
import org.cyberix.portal.admin.elvis.ElvisResponseUtils;
import org.cyberix.portal.admin.elvis.exception.ElvisException;
import org.cyberix.portal.admin.elvis.service.VirtualPortalService;
import org.cyberix.portal.admin.service.MessageService;
import org.cyberix.portal.core.Portal;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Контроллер управления виртуальными порталами
 *
 */
@RestController
@RequestMapping(path = "/api/vp", produces = "application/json;charset=UTF-8")
public class VpManageController {
    /**
     * JSON field names read by copy and editPortal. NAME and DOMAIN also fill the
     * missing-parameter error message.
     */
    private static final String NAME = "name";
    private static final String DOMAIN = "domain";
    private static final String NBI_INTERACTION = "nbi_interaction";

    private final VirtualPortalService vpService;

    public VpManageController(VirtualPortalService vpService) {
        this.vpService = vpService;
    }

    /**
     * This endpoint has no PreAuthorize check. Which portals are listed is left to the service,
     * based on the current user.
     */
    @GetMapping(path = "/get-all")
    public JSONObject getPortals() {
        UserBean user = UserBeanSecurityContext.getCurrentUser();
        List<Portal> portals = vpService.getAvailablePortals(user);

        JSONArray array = new JSONArray();
        portals.forEach((portal) -> array.put(ElvisResponseUtils.portalToJsonObject(portal)));

        JSONObject result = new JSONObject();
        result.put("portals", array);
        // The total always equals the length of the portals array.
        result.put("total", portals.size());
        return result;
    }

    @GetMapping(path = "/get")
    @PreAuthorize("checkAccessScope(#portal)")
    public JSONObject getPortal(Portal portal) {
        return ElvisResponseUtils.portalToJsonObject(portal);
    }

    @PostMapping(path = "/create")
    @PreAuthorize("hasAuthority('global.management')")
    public JSONObject create(JSONObject data) throws ElvisException {
        // новый портал создаётся копированием портала по умолчанию
        Portal defaultPortal = vpService.getDefaultPortal();
        // The request data goes through copy's name check, so a create request also needs a
        // non-empty name.
        return copy(data, defaultPortal);
    }

    @PostMapping(path = "/copy")
    @PreAuthorize("hasAuthority('global.management')")
    public JSONObject copy(JSONObject data, Portal portal) throws ElvisException {
        UserBean user = UserBeanSecurityContext.getCurrentUser();

        // The name is required, but the domain may be empty and is passed on as "".
        String portalName = data.optString(NAME);
        // optString returns "" for a missing key, so an absent name and an empty name are both
        // rejected. For example, {"domain":"x"} gets a 400.
        if (portalName.isEmpty()) {
            throw new ElvisException(HttpStatus.BAD_REQUEST, MessageService.getMessage("elvis.missing.param", NAME));
        }

        String portalDomain = data.optString(DOMAIN);
        // When nbi_interaction is absent, it defaults to true, the same as in editPortal.
        boolean nbiInteraction = data.optBoolean(NBI_INTERACTION, true);
        Portal createdPortal = vpService.copy(portalName, portalDomain, portal, user, nbiInteraction);
        return ElvisResponseUtils.portalToJsonObject(createdPortal);
    }

    @PatchMapping(path = "/edit")
    @PreAuthorize("hasAuthority('global.management') && hasPortalEditAccess(#portal)")
    public JSONObject editPortal(JSONObject data, Portal portal) throws ElvisException {
        UserBean user = UserBeanSecurityContext.getCurrentUser();

        String portalName = data.optString(NAME);
        String portalDomain = data.optString(DOMAIN);

        // At least one of the name and the domain must be non-empty. The one left empty is passed
        // to editPortal as "".
        if (portalName.isEmpty() && portalDomain.isEmpty()) {
            // For example, {} is rejected with a message naming both fields, while {"domain":"x"}
            // passes with an empty name.
            throw new ElvisException(HttpStatus.BAD_REQUEST, MessageService.getMessage("elvis.missing.param", NAME + ", " + DOMAIN));
        }

        boolean nbiInteraction = data.optBoolean(NBI_INTERACTION, true);
        Portal changedPortal = vpService.editPortal(portalName, portalDomain, portal, user, nbiInteraction);
        return ElvisResponseUtils.portalToJsonObject(changedPortal);
    }
}
