/*
 * After a logout, sends the user to the logout endpoint that matches how they signed in, records
 * the logout as a user action and then runs the standard URL-based handling. The target depends on
 * the principal's SSO flag and on the SSO configuration.
 */
package org.cyberix.portal.admin;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.cyberix.portal.admin.bean.UserBean;
import org.cyberix.portal.admin.components.SsoConfiguration;
import org.cyberix.portal.admin.log.PortalConstructorAction;
import org.cyberix.portal.admin.log.UserActionsLogger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.logout.LogoutSuccessHandler;
import org.springframework.security.web.authentication.logout.SimpleUrlLogoutSuccessHandler;
import org.springframework.stereotype.Service;

@Service("customLogoutSuccessHandler")
public class CustomLogoutSuccessHandler extends SimpleUrlLogoutSuccessHandler implements LogoutSuccessHandler {

    private final SsoConfiguration ssoConfiguration;
    private final UserActionsLogger userActionsLogger;

    @Autowired
    public CustomLogoutSuccessHandler(SsoConfiguration ssoConfiguration,
									  UserActionsLogger userActionsLogger) {
        this.ssoConfiguration = ssoConfiguration;
        this.userActionsLogger = userActionsLogger;
    }

    @Override
    public void onLogoutSuccess(HttpServletRequest request, HttpServletResponse response, Authentication authentication)
            throws IOException, ServletException {

        UserBean userBean = null;

        if (authentication != null) {
            Object principal = authentication.getPrincipal();

            if (principal instanceof UserBean) {
                userBean = (UserBean)principal;
            }
        }

        // If the principal is missing or is not a UserBean, this method neither redirects nor
        // logs, and only the parent handler runs.
        if (userBean != null) {
            boolean isSso = userBean.isSSO();
            if (isSso) {
                // The user signed in through SSO, so they are sent to the SSO logout name under
                // the context path, whatever the SSO configuration says.
                response.sendRedirect(request.getContextPath() + EpcCons.SSO_LOGOUT_NAME);
            } else if (ssoConfiguration.isEnabled()) {
                // SSO is on but this user signed in locally, so the local login page is the target
                // only while local login is still allowed.
                if (ssoConfiguration.isLocalLoginAllowed()) {
                    response.sendRedirect(request.getContextPath() + "local_auth?logout");
                } else {
                    // No redirect is issued on this branch, so the parent handler's behaviour
                    // decides the response.
                    logger.warn("Local login disabled but not SSO user logs out");
                }
            } else {
                response.sendRedirect(request.getContextPath() + "login.htm?logout");
            }

            // The action is logged on every UserBean branch, including the one that only warns.
            userActionsLogger.log(PortalConstructorAction.LOGOUT, "Logout", userBean);
        }
        super.onLogoutSuccess(request, response, authentication);
    }
}
