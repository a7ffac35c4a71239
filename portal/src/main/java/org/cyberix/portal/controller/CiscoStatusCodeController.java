/*
 * Handles any CiscoStatusCodeException thrown from a controller. Because it is a ControllerAdvice
 * at highest precedence, it runs before other advice for this exception type. The router session
 * is read from the HTTP session and turned into a hotspot key, and that key's MAC state is
 * cleared. The user is then redirected to the index page, with the exception's localized message
 * passed as the hint.
 */
package org.cyberix.portal.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.cyberix.portal.app.pipeline.WrapRequest;
import org.cyberix.portal.auth.MacStorage;
import org.cyberix.portal.auth.UserAuthenticator;
import org.cyberix.portal.exception.CiscoStatusCodeException;
import org.cyberix.portal.object.CiscoSession;
import org.cyberix.portal.object.HotspotKey;
import org.cyberix.portal.object.RouterSession;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.servlet.ModelAndView;

@Controller
@ControllerAdvice
@Order(Ordered.HIGHEST_PRECEDENCE)
public class CiscoStatusCodeController {
    private final MacStorage macStorage;
    private final UserAuthenticator authenticator;

    public CiscoStatusCodeController(MacStorage macStorage, UserAuthenticator authenticator) {
        this.macStorage = macStorage;
        this.authenticator = authenticator;
    }

    @ExceptionHandler(CiscoStatusCodeException.class)
    @WrapRequest(loadCustomParts = true, performChecks = false)
    public ModelAndView handleStatusCode(HttpServletRequest request, CiscoStatusCodeException exception) {
        HttpSession session = request.getSession();
        RouterSession routerSession = RouterSession.forHttpSession(session);

        // The same key is removed from MAC storage and forgotten by the authenticator before
        // stubMac is called on it, so stubMac acts on a key that both stores have already dropped.
        HotspotKey hotspotKey = new HotspotKey(routerSession);
        this.macStorage.removeMac(hotspotKey);
        authenticator.forgetMac(hotspotKey);
        authenticator.stubMac(hotspotKey);

        // Only Cisco sessions carry a status code; it is set to -1 here, and other session types
        // keep their state apart from the MAC cleanup.
        if (routerSession instanceof CiscoSession ciscoSession) {
            ciscoSession.setStatusCode(-1);
        }

        ModelAndView view = new ModelAndView("redirect:/index");
        view.addObject("hint", exception.getLocalizedMessage());

        return view;
    }
}
