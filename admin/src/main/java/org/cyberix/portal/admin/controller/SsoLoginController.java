/*
 * Runs an authorization-code login against an external SSO server and maps the result onto Spring
 * Security. A plain "/sso" request stores a random state in the HTTP session and redirects the
 * browser to the SSO authorization URL. The server then sends the browser back to "/sso" with a
 * code and the state. The callback handler checks the state, exchanges the code through
 * SsoAuthorization, installs the authenticated user and redirects into the application. The state
 * is the only data shared between the two requests, so the callback works only after the redirect
 * step has run in the same session. SsoMetrics counts requests and outcomes and times each
 * callback.
 */
package org.cyberix.portal.admin.controller;

import io.micrometer.core.instrument.Timer;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.http.client.utils.URIBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.admin.EpcCons;
import org.cyberix.portal.admin.auth.sso.strategies.SsoAuthorization;
import org.cyberix.portal.admin.bean.UserBean;
import org.cyberix.portal.admin.components.SsoConfiguration;
import org.cyberix.portal.admin.metrics.sso.SsoMetrics;
import org.cyberix.portal.admin.service.ECAuthSuccessHandler;
import org.cyberix.portal.admin.tools.SessionTools;
import org.cyberix.portal.metrics.Status;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.ModelAndView;

@Controller
@ConditionalOnBean(SsoAuthorization.class)
public class SsoLoginController {
    private static final Logger logger = LogManager.getFormatterLogger(SsoLoginController.class);
    /**
     * Session attribute key that links the redirect step to the callback. Both handlers must use
     * this same key.
     */
    private static final String SSO_STATE_ATTRIBUTE = "ssoAuthState";

    private final SsoConfiguration configuration;
    private final SsoAuthorization ssoAuthorization;
    /**
     * The same redirect URI is sent on login and on logout.
     */
    private final String redirectUri;
    private final String clientId;
    /**
     * Filled by setter injection after construction rather than through the constructor.
     */
    private ECAuthSuccessHandler authSuccessHandler;
    private final SsoMetrics ssoMetrics;

    @Autowired
    public SsoLoginController(SsoConfiguration config, SsoAuthorization authorization) {
        configuration = config;
        ssoAuthorization = authorization;
        ssoMetrics = authorization.getSsoMetrics();
        redirectUri = config.getRedirectUri();
        clientId = config.getClientId();
    }

    @Autowired
    public void setAuthSuccessHandler(ECAuthSuccessHandler authSuccessHandler) {
        this.authSuccessHandler = authSuccessHandler;
    }

    /**
     * Without a "code" parameter, requests land here and start the flow. A GET that carries "code"
     * goes to the more specific mapping below instead.
     */
    @RequestMapping("/sso")
    public Void ssoAuthentication(HttpServletResponse response) {
        URI uri = configuration.getSsoAuthUrl();
        // A fresh random UUID is used on each attempt. An earlier value in the session is
        // overwritten, so only the most recent redirect can be completed.
        String state = UUID.randomUUID().toString();
        String scope = ssoAuthorization.getScope();

        HttpSession session = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes())
            .getRequest()
            .getSession();
        // The state must be stored before redirecting, because the callback rejects any request
        // whose state does not match this value.
        session.setAttribute(SSO_STATE_ATTRIBUTE, state);

        try {
            // The URIBuilder adds the query parameters of the authorization request. For example,
            // the result looks like
            // ...?client_id=X&redirect_uri=Y&state=<uuid>&response_type=code&scope=Z.
            URI redirectURL = new URIBuilder(uri)
                .addParameter("client_id", clientId)
                .addParameter("redirect_uri", redirectUri)
                .addParameter("state", state)
                .addParameter("response_type", "code")
                .addParameter("scope", scope)
                .build();
            response.sendRedirect(redirectURL.toString());
        } catch (Exception e) {
            logger.error("Failed to redirect to SSO", e);
            ssoMetrics.incrementAuthRequests(Status.failed);
            ssoMetrics.incrementAuthResultStatus(Status.failed);
            return null;
        }

        ssoMetrics.incrementAuthRequests(Status.success);
        // Returning null after the response has been handled directly means there is no view to
        // render.
        return null;
    }

    @GetMapping(
        value = "/sso",
        params = "code"
    )
    public ModelAndView epadminAuthorization(
        @RequestParam("code") String code,
        HttpSession httpSession,
        HttpServletRequest request,
        HttpServletResponse response
    ) {
        // Every callback is counted before validation starts, and the timer sample taken here is
        // closed on each of the three exit paths.
        ssoMetrics.incrementRedirectsBackCount();
        Timer.Sample authorizationStartTime = ssoMetrics.getSample();

        Object expectedState = httpSession.getAttribute(SSO_STATE_ATTRIBUTE);
        // The attribute is removed before the comparison, so a state works only once. A replayed
        // callback, or a second callback without a new redirect, sees null and is rejected.
        httpSession.removeAttribute(SSO_STATE_ATTRIBUTE);
        String receivedState = request.getParameter("state");
        // A missing session state or a mismatch ends with the "40x" view and error code 401, and
        // no code exchange is attempted.
        if (expectedState == null || !expectedState.equals(receivedState)) {
            ssoMetrics.authorizationProcessed(authorizationStartTime);
            ssoMetrics.incrementAuthResultStatus(Status.failed);
            return new ModelAndView("40x")
                .addObject("errorCode", HttpServletResponse.SC_UNAUTHORIZED);
        }

        // An empty Optional means the code exchange or the user lookup failed, and the handler
        // answers with the same 401 page.
        Optional<UserBean> userBeanOpt = ssoAuthorization.authorize(code);
        if (!userBeanOpt.isPresent()) {
            ssoMetrics.authorizationProcessed(authorizationStartTime);
            ssoMetrics.incrementAuthResultStatus(Status.failed);
            return new ModelAndView("40x")
                .addObject("errorCode", HttpServletResponse.SC_UNAUTHORIZED);
        }

        UserBean user = userBeanOpt.get();
        // The token carries the UserBean as principal together with its authorities, which become
        // the grantedauthorities of the new security context.
        UsernamePasswordAuthenticationToken token = new UsernamePasswordAuthenticationToken(
            user,
            user.getPassword(),
            user.getAuthorities()
        );

        SecurityContextHolder.getContext().setAuthentication(token);
        // The success handler runs only after the authentication is placed in the context, so it
        // can see the logged-in user.
        authSuccessHandler.onSsoAuthenticationSuccess(request);

        // EpcCons.SESSION_IDLE_TIME replaces the container's idle timeout for this session.
        httpSession.setMaxInactiveInterval(EpcCons.SESSION_IDLE_TIME);

        String path = request.getContextPath() + "/";
        String sessionId = httpSession.getId();
        // A JSESSIONID cookie with the current session id, scoped to the application's context
        // path, is added to the response.
        response.addCookie(SessionTools.createCookie("JSESSIONID", sessionId, path));

        ssoMetrics.authorizationProcessed(authorizationStartTime);
        ssoMetrics.incrementAuthResultStatus(Status.success);
        // A redirect with an empty target sends the browser on after login.
        return new ModelAndView("redirect:");
    }

    /**
     * Sends the browser to the SSO logout URL and passes the redirect URI as the return address.
     */
    @RequestMapping("/sso_logout")
    public Void closeSsoSession(
        HttpServletResponse response
    ) throws IOException {
        URI uri = configuration.getSsoLogoutUrl();

        try {
            URI redirectURL = new URIBuilder(uri)
                .addParameter("redirect_uri", redirectUri)
                .build();
            response.sendRedirect(redirectURL.toString());
        } catch (URISyntaxException e) {
            logger.error("SSO logout URI syntax error");
        }

        return null;
    }
}
