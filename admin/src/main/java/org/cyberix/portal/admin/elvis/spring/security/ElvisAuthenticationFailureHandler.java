/*
 * Spring Security calls onAuthenticationFailure when token authentication fails. The handler sets
 * the status and then writes the error body, without redirecting or forwarding.
 */
package org.cyberix.portal.admin.elvis.spring.security;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.cyberix.portal.admin.elvis.ElvisResponseUtils;
import org.cyberix.portal.admin.tools.AjaxTools;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.stereotype.Component;

/**
 * A rejected API token is answered with 401 and the Elvis error body {"description": reason}.
 */
@Component
public class ElvisAuthenticationFailureHandler implements AuthenticationFailureHandler {

    @Override
    public void onAuthenticationFailure(HttpServletRequest request, HttpServletResponse response,
                                        AuthenticationException exception) throws IOException {
        // The status is set before the body is written, because once writing commits the response
        // its status can no longer change.
        response.setStatus(HttpStatus.UNAUTHORIZED.value());
        AjaxTools.writeResponse(ElvisResponseUtils.buildErrorMessage(exception), response);
    }
}
