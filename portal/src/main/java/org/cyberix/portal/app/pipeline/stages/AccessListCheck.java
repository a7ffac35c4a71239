/*
 * Pre-handle stage that passes the portal resolved for this request and the user MAC from the
 * router session to AccessListService.checkMacAccess. It does nothing when the handler's
 * annotation disables checks.
 */
package org.cyberix.portal.app.pipeline.stages;

import javax.servlet.http.HttpServletRequest;

import org.cyberix.portal.app.pipeline.PreHandleStage;
import org.cyberix.portal.app.pipeline.WrapRequest;
import org.cyberix.portal.app.util.AccessListService;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.object.RouterSession;
import org.springframework.stereotype.Component;

/**
 * Проверка доступа пользователя к порталу по MAC-адресу.
 */
@Component
public class AccessListCheck implements PreHandleStage {
    private final AccessListService accessListService;

    public AccessListCheck(AccessListService accessListService) {
        this.accessListService = accessListService;
    }

    @Override
    public void preprocess(HttpServletRequest request, WrapRequest annotation) {
        if (!annotation.performChecks()) {
            return;
        }
        Portal portal = PortalLoad.getPortal(request);
        // The router session is built over the HTTP session, which getSession() creates if absent.
        RouterSession routerSession = RouterSession.forHttpSession(request.getSession());
        String userMac = routerSession.getUserMac();
        // Nothing is read back from this call, so the request is affected only through the
        // service's own effects or exceptions.
        accessListService.checkMacAccess(portal, userMac);
    }
}
