package org.cyberix.portal.controller;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.app.Router;
import org.cyberix.portal.app.pipeline.WrapRequest;
import org.cyberix.portal.auth.UserAuthenticator;
import org.cyberix.portal.exception.EncodedException;
import org.cyberix.portal.exception.ErrorCode;
import org.cyberix.portal.log.AuthLogger;
import org.cyberix.portal.object.CiscoSession;
import org.cyberix.portal.object.HotspotKey;
import org.cyberix.portal.object.HotspotUser;
import org.cyberix.portal.object.NameDomain;
import org.cyberix.portal.object.RouterSession;
import org.cyberix.portal.service.MercuryService;
import org.cyberix.portal.web.commons.MessageService;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Controller which serves cisco session controller requests.
 */
@Controller
public class CiscoController {
    private static final Logger logger = LogManager.getFormatterLogger(CiscoController.class);

    // "buttonClicked" value sent to the cisco controller
    public static final int BUTTON_CLICKED_CONFIRMED = 4;
    // logs auth events
    private final AuthLogger authLogger;
    // authenticates users
    private final UserAuthenticator userAuthenticator;
    // service for some mercury functions
    private final MercuryService mercuryService;

    /**
     * Constructs cisco controller object.
     *
     * @param userAuthenticator is the authenticator manager
     * @param authLogger is the auth logger.
     * @param service is the mercury service.
     */
    public CiscoController(
        UserAuthenticator userAuthenticator,
        AuthLogger authLogger,
        MercuryService service
    ) {
        this.authLogger = authLogger;
        this.userAuthenticator = userAuthenticator;
        this.mercuryService = service;
    }

    /**
     * Serves first request of user from cisco controller.
     *
     * @param request is an http request.
     * @param uuid is an cisco portal uuid.
     * @return redirects to index page.
     */
    @WrapRequest(loadCustomParts = true, captiveChecks = true)
    @RequestMapping("/cisco/{uuid}")
    public ModelAndView ciscoIndexPage(HttpServletRequest request, @PathVariable("uuid") String uuid) {
        // Both session attributes must be present for the index redirect; a request that bypassed
        // the initial portal entry has neither.
        Router router = (Router) request.getSession().getAttribute("router");
        RouterSession session = (RouterSession) request.getSession().getAttribute("routerSession");

        // Unlike the final redirect, this failure is not recorded in the auth log, only in the
        // application log.
        if (router == null || session == null) {
            logger.error(() -> "Session is missing on a request: " + request);
            throw new EncodedException(ErrorCode.CISCO_PORTAL_SESSION_MISSING);
        }

        logger.debug(() -> "Routing session '" + session + "' to index page with UUID: " + uuid);
        authLogger.logSuccess(AuthLogger.Step.CISCO_INDEX, session);

        return new ModelAndView("redirect:/index");
    }

    /**
     * Accepts redirect from controller which indicated that everything was finished and user can be redirected to
     * target resource.
     *
     * @param request is an http request.
     * @return view which will redirect submitting form to switch url.
     */
    @RequestMapping("/cisco-final-redirect")
    public ModelAndView ciscoRedirectSwitchUrl(HttpServletRequest request) {
        Router router = (Router) request.getSession().getAttribute("router");
        RouterSession routerSession = (RouterSession) request.getSession().getAttribute("routerSession");

        // Only a CiscoSession carries the switch URL and user fields read below; the instanceof
        // check also rejects a null session.
        if (router == null || !(routerSession instanceof CiscoSession)) {
            logger.error(() -> "Session is missing on a request: " + request);
            authLogger.logFail(AuthLogger.Step.CISCO_REDIRECT_TO_SWITCH, request.getSession(), AuthLogger.Reason.CISCO_NO_SESSION);
            throw new EncodedException(ErrorCode.CISCO_PORTAL_SESSION_MISSING);
        }

        CiscoSession session = (CiscoSession) routerSession;
        String userMac = session.getUserMac();
        String userDomain = session.getUserDomain();
        String ssidName = session.getSsidName();
        String portalName = session.getPortalName();
        // The key combines mac, portal name and the SSID/domain pair, so every part must match the
        // values the user authenticated with.
        HotspotKey hotspotKey = new HotspotKey(userMac, portalName, new NameDomain(ssidName, userDomain));
        HotspotUser user = userAuthenticator.getAuthenticatedUser(hotspotKey);

        // An unknown user is rejected before any state changes, so the mac and mercury data stay
        // as they were.
        if (user == null) {
            logger.warn(() -> "Unknown user " + hotspotKey + "trying to authorize");
            authLogger.logFail(AuthLogger.Step.CISCO_REDIRECT_TO_SWITCH, session, AuthLogger.Reason.AUTH_NO_DATA);
            throw new EncodedException(ErrorCode.FORBIDDEN);
        }

        // Page we navigate to can be a local resource for cisco portal, so before using it we need to evaluate it.
        // Local resources are turned into absolute links built from the current request.
        if (isLocalResource(session.getRedirect())) {
            // The session's redirect is overwritten in place, so both view builders below read the
            // absolute link.
            session.setRedirect(buildExternalRedirectLink(request, session.getRedirect()));
        }

        ModelAndView view;

        // The login form is always filled; only the password value differs between the two
        // branches.
        if (user.getOriginalPassword() == null) {
            // No original password: authenticate by mac address with a stub password.
            view = performMacAuthentication(user, session);
        }
        else {
            // Original password is known: authenticate with the user account.
            view = performUserAccountAuthentication(user, session);
        }

        // Cleanup and the success log run only after a view was built; any exception above skips
        // all three.
        userAuthenticator.forgetMac(hotspotKey);
        mercuryService.invalidateUser(user.getName(), user.getSsidDomain());
        authLogger.logSuccess(AuthLogger.Step.CISCO_REDIRECT_TO_SWITCH, session);

        return view;
    }

    /**
     * Performs mac based authentication using the user name and a stub password.
     *
     * @param user is a user which initiated request.
     * @param session is a cisco session for the user.
     * @return model and view which submits authentication form.
     */
    private ModelAndView performMacAuthentication(HotspotUser user, CiscoSession session) {
        ModelAndView view = new ModelAndView("cisco-final-redirect");
        view.addObject("login",             user.getName());
        // Fixed stub password sent when no original password is stored.
        view.addObject("password",          "CISCO-NO-PASSWORD");
        // Tells the switch URL that the login form was confirmed (value 4).
        view.addObject("buttonClicked",     BUTTON_CLICKED_CONFIRMED);
        view.addObject("switch_url",        session.getSwitchUrl());
        view.addObject("redirectUrl",       session.getRedirect());

        String message = MessageService.getMessage("error.message");
        view.addObject("hint", message);

        return view;
    }

    /**
     * Performs mac based authentication using user account.
     *
     * @param user is a user which initiated request.
     * @param session is a cisco session for the user.
     * @return model and view which submits authentication form.
     */
    private ModelAndView performUserAccountAuthentication(HotspotUser user, CiscoSession session) {
        ModelAndView view = new ModelAndView("cisco-final-redirect");
        view.addObject("login",             user.getName());
        view.addObject("password",          user.getOriginalPassword());
        view.addObject("buttonClicked",     BUTTON_CLICKED_CONFIRMED);
        view.addObject("switch_url",        session.getSwitchUrl());
        view.addObject("redirectUrl",       session.getRedirect());

        String message = MessageService.getMessage("error.message");
        view.addObject("hint", message);

        return view;
    }

    /**
     * Builds external redirect link for a destination uri using request url.
     *
     * @param request is an http request.
     * @param internalResourceLink is the url to which we should redirect.
     * @return external redirect uri string.
     */
    public String buildExternalRedirectLink(HttpServletRequest request, String internalResourceLink) {
        StringBuilder stringBuilder = new StringBuilder();

        String scheme = request.getScheme();
        String serverName = request.getServerName();
        int port = request.getServerPort();
        // Copied into an ArrayList so the removal below works on a mutable list of its own.
        List<String> pathSegments = new ArrayList<>(UriComponentsBuilder.fromUriString(request.getRequestURI()).build().getPathSegments());

        // remove path segment 'cisco-final-redirect' because we don't need it
        pathSegments.remove("cisco-final-redirect");

        // Port 80 or 443 is dropped whatever the scheme, so http on 443 also yields a link without
        // a port.
        stringBuilder
            .append(scheme)
            .append("://")
            .append(serverName)
            .append(isDefaultHttpPort(port) || isDefaultHttpsPort(port) ? "" : ":" + port);

        // Each remaining segment gets a leading slash; with no segments only scheme and host
        // precede the link.
        pathSegments.forEach(it -> stringBuilder.append("/").append(it));

        // The link is appended unchanged and is expected to start with "/".
        stringBuilder.append(internalResourceLink);

        return stringBuilder.toString();
    }

    /**
     * Checks if link is a local resource.
     *
     * @param redirectUri is the url which we should check.
     * @return true if url is relative, false otherwise.
     */
    private boolean isLocalResource(String redirectUri) {
        // TODO: fix it for all types of url (now it only works for relative)
        return redirectUri.startsWith("/");
    }

    /**
     * Checks if port is default http port.
     *
     * @param port is port which we should check.
     * @return true if port is default http port (80), false otherwise.
     */
    private boolean isDefaultHttpPort(int port) {
        return port == 80;
    }

    /**
     * Checks if port is default https port.
     *
     * @param port is port which we should check.
     * @return true if port is default https port (443), false otherwise.
     */
    private boolean isDefaultHttpsPort(int port) {
        return port == 443;
    }
}
