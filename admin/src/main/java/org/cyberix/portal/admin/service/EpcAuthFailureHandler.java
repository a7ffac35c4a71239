/*
 * Handles failed logins. Every failure is logged with the submitted login and the client IP, then
 * redirected back to the local login form. A SessionAuthenticationException also puts an "already
 * logged in" message in the session and writes an info log line.
 */
package org.cyberix.portal.admin.service;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.admin.components.SsoConfiguration;
import org.cyberix.portal.admin.log.PortalConstructorAction;
import org.cyberix.portal.admin.log.UserActionsLogger;
import org.cyberix.portal.tools.ServletTools;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.security.web.authentication.session.SessionAuthenticationException;
import org.springframework.stereotype.Service;

@Service("epcAuthFailureHandler")
public class EpcAuthFailureHandler implements AuthenticationFailureHandler {

    private static final Logger logger = LogManager.getFormatterLogger(EpcAuthFailureHandler.class);

    private final SsoConfiguration ssoConfiguration;
    private final UserActionsLogger userActionsLogger;

    @Autowired
    public EpcAuthFailureHandler(SsoConfiguration ssoConfiguration, UserActionsLogger userActionsLogger) {
        this.ssoConfiguration = ssoConfiguration;
        this.userActionsLogger = userActionsLogger;
    }

    @Override
    public void onAuthenticationFailure(HttpServletRequest request, HttpServletResponse response,
                                        AuthenticationException exception) throws IOException {
        // Read directly from the "login" request parameter because no authenticated user exists;
        // it may be null.
        String login = request.getParameter("login");
        String ip = ServletTools.getClientIpAddress(request);
        if (exception instanceof SessionAuthenticationException) {
            logger.info("Attempt to reentry with login '%s' from server '%s'", login, ip);
            request.getSession().setAttribute("error", MessageService.getMessage("portal.auth.user_already_logged_in"));
        }
        // Uses the variant without a user bean, since a failed attempt has no authenticated user
        // to attach.
        userActionsLogger.logWithoutUserBean(PortalConstructorAction.AUTHORIZATION, login, ip, "Unsuccessful authentication");
        logger.debug("Unsuccessful authentication attempt registered");
        // With SSO enabled the local form is at /local_auth. The path is appended to the servlet
        // path, so "/admin" gives "/admin/local_auth".
        String path = ssoConfiguration.isEnabled() ? "/local_auth" : "/login.htm";
        response.sendRedirect(request.getServletPath() + path);
    }

}
