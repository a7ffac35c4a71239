/*
 * Handles successful logins for both form login and SSO. Both paths log an authorization action
 * that lists the user's access domains, set the session idle timeout and register the session id
 * in the session store. Form login then lets the saved-request handler send the redirect. The SSO
 * entry point does only the bookkeeping and leaves the response to its caller.
 */
package org.cyberix.portal.admin.service;

import java.io.IOException;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.cyberix.portal.admin.EpcCons;
import org.cyberix.portal.admin.bean.SessionStoreBean;
import org.cyberix.portal.admin.bean.UserBeanSecurityContext;
import org.cyberix.portal.admin.log.PortalConstructorAction;
import org.cyberix.portal.admin.log.UserActionsLogger;
import org.cyberix.portal.core.AccessScope;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.SavedRequestAwareAuthenticationSuccessHandler;
import org.springframework.stereotype.Service;

@Service("ecAuthSuccessHandler")
public class ECAuthSuccessHandler extends SavedRequestAwareAuthenticationSuccessHandler {
    private final SessionStoreBean sessionStoreBean;
    private final UserActionsLogger userActionsLogger;

    @Autowired
    public ECAuthSuccessHandler(SessionStoreBean sessionStoreBean, UserActionsLogger userActionsLogger) {
        super();
        // When no saved request applies, the parent handler may take the redirect target from the
        // Referer header.
        setUseReferer(true);
        this.sessionStoreBean = sessionStoreBean;
        this.userActionsLogger = userActionsLogger;
    }

    private void storeSession(final HttpSession session) {
        sessionStoreBean.add(session.getId());
    }

    @Override
    public void onAuthenticationSuccess(HttpServletRequest request,
                                        HttpServletResponse response,
                                        Authentication authentication) throws IOException, ServletException {
        successAuthCommon(request);
        super.onAuthenticationSuccess(request, response, authentication);
    }

    public void onSsoAuthenticationSuccess(HttpServletRequest request) {
        successAuthCommon(request);
    }

    /**
     * Reads the user from UserBeanSecurityContext, so the authenticated user must already be in
     * the security context when this runs.
     */
    private void successAuthCommon(HttpServletRequest request) {
        // getSession creates a session if none exists yet, so the idle timeout and store
        // registration always have a session to act on.
        final HttpSession session = request.getSession();
        String domains = UserBeanSecurityContext.getCurrentUser().getScopes().stream()
                .map(AccessScope::toDomainString).collect(Collectors.joining(", "));
        userActionsLogger.log(PortalConstructorAction.AUTHORIZATION,
                "Successful authentication. domains='" + domains + "'");
        session.setMaxInactiveInterval(EpcCons.SESSION_IDLE_TIME);
        storeSession(session);
    }
}
