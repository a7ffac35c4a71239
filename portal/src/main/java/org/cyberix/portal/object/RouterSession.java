/*
 * Serializable view of the router-side session of one portal user, kept in the HttpSession under
 * HTTP_SESSION_KEY. forHttpSession reads it back, so an implementation must be stored under that
 * key first.
 */
package org.cyberix.portal.object;

import java.io.Serializable;

import javax.servlet.http.HttpSession;

import org.cyberix.portal.app.Router;
import org.jetbrains.annotations.NotNull;

public interface RouterSession extends Serializable {
    String getPortalName();
    String getUserName();
    String getUserDomain();
    String getSessionId();
    String getRouterIp();
    String getUserMac();
    String getUserIp();
    String getApDomain();
    boolean isAuthorized();
    String getSsidName();
    String getRouterMac();

    @NotNull
    static RouterSession forHttpSession(HttpSession session) {
        // A missing attribute raises IllegalStateException instead of returning null, so callers
        // can use the result directly.
        RouterSession routerSession = (RouterSession) session.getAttribute(HTTP_SESSION_KEY);
        if (routerSession != null) {
            return routerSession;
        }
        throw new IllegalStateException("Router session is not created");
    }

    /**
     * Attribute name that forHttpSession reads, and under which the session object has to be put.
     */
    String HTTP_SESSION_KEY = "routerSession";

    Router getRouter();
}
