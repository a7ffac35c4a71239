/*
 * Answers the portal page's status check by reporting whether the device in the current HTTP
 * session is already authenticated. It reads the client MAC, portal name and SSID name and domain
 * from the session's RouterSession, combines them into a HotspotKey and asks UserAuthenticator
 * about that key. The reply is a JSON string holding a redirect target only on success.
 */
package org.cyberix.portal.controller;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.app.pipeline.WrapRequest;
import org.cyberix.portal.auth.UserAuthenticator;
import org.cyberix.portal.object.HotspotKey;
import org.cyberix.portal.object.NameDomain;
import org.cyberix.portal.object.RouterSession;
import org.json.JSONObject;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Check user's authentication status
 */
@Controller
public class AuthStatusController {
    /**
     * A formatter logger takes printf-style placeholders such as %s, not {} placeholders.
     */
    private static final Logger logger = LogManager.getFormatterLogger(AuthStatusController.class);
    private final UserAuthenticator authenticator;

    public AuthStatusController(UserAuthenticator authenticator) {
        this.authenticator = authenticator;
    }

    /**
     * Check authentication status of current user and return redirect url
     *
     * @return JSON with redirect url if the user is authenticated, empty JSON otherwise
     */
    @RequestMapping(value = "/get-auth-status", produces = "application/json;charset=UTF-8")
    @ResponseBody
    @WrapRequest
    public String getAuthStatus(@RequestParam("phoneNumber") String phoneNumber, HttpServletRequest request) {
        // Every part of the lookup key comes from the session; the phoneNumber parameter is only
        // logged and never changes the result.
        RouterSession routerSession = RouterSession.forHttpSession(request.getSession());
        String ssidName = routerSession.getSsidName();
        String ssidDomain = routerSession.getUserDomain();
        String clientMac = routerSession.getUserMac();
        String portalName = routerSession.getPortalName();
        // Two sessions with the same MAC, portal and SSID name/domain produce equal lookup inputs.
        HotspotKey key = new HotspotKey(clientMac, portalName, new NameDomain(ssidName, ssidDomain));
        JSONObject resultJson = new JSONObject();

        if(authenticator.isAuthenticated(key)) {
            logger.debug("User %s authenticated; redirecting", phoneNumber);
            resultJson.put("redirectUrl", "poll");
        }

        // An unauthenticated user gets the empty object "{}", which lacks a redirectUrl key.
        return resultJson.toString();
    }
}
