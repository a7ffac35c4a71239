/*
 * Answers a read-only GET request with a JSON array of the portals that the access-list service
 * links to a MAC access list, optionally narrowed by name and domain. Each portal is turned into a
 * JSON object and collected into one array, which is returned as a string.
 */
package org.cyberix.portal.admin.elvis.controller;

import java.util.List;

import org.cyberix.portal.admin.elvis.ElvisResponseUtils;
import org.cyberix.portal.admin.elvis.service.AccessListService;
import org.cyberix.portal.admin.tools.collectors.JSONCollector;
import org.cyberix.portal.core.Portal;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Контроллер управления списками доступа
 *
 */
@RestController
@RequestMapping(path = "/api/access_lists", produces = "application/json;charset=UTF-8")
public class AccessListManageController {

    /**
     * Set once through the constructor and only read afterwards, so concurrent requests share it
     * without changing it.
     */
    private final AccessListService accessListService;

    @Autowired
    public AccessListManageController(AccessListService accessListService) {
        this.accessListService = accessListService;
    }

    /**
     * Either of the two authorities is enough to call this endpoint. The method returns the
     * serialized array text instead of a JSONObject.
     */
    @GetMapping("/mac")
    @PreAuthorize("hasAuthority('portal.settings.read') or hasAuthority('portal.access.lists.read')")
    public String getPortalsByMacAccessList(@RequestParam(required = false) String name,
                                            @RequestParam(required = false) String domain) {

        // Both filters are optional and are passed on as null when the request omits them.
        List<Portal> boundPortals = accessListService.getPortalListByMacAccessList(name, domain);

        // An empty portal list gives the body "[]".
        return boundPortals.stream().map(ElvisResponseUtils::portalToJsonObject)
                .collect(new JSONCollector()).toString();
    }
}
