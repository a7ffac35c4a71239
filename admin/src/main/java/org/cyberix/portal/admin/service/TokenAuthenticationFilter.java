/*
 * Turns each request the matcher selects into a TokenAuthentication built from the Authorization
 * header and hands it to the provider manager to check. On success the request continues down the
 * filter chain and the success handler does nothing, so no redirect follows. A failed check raises
 * an AuthenticationException, which the base class handles.
 */
package org.cyberix.portal.admin.service;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.cyberix.portal.admin.filter.TokenAuthentication;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.AbstractAuthenticationProcessingFilter;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.security.web.util.matcher.RequestMatcher;

/**
 * Transform HTTP request to Authentication credentials
 * Can set up custom SuccessHandler to change request further forward handling
 */
public class TokenAuthenticationFilter extends AbstractAuthenticationProcessingFilter {

    /**
     * A no-op handler replaces the base class's default success handler, which would redirect
     * after login.
     */
    private static final AuthenticationSuccessHandler DO_NOTHING = (req, res, auth) -> {};

    public TokenAuthenticationFilter(
            @Qualifier("apiRequestMatcher") RequestMatcher requestMatcher,
            @Qualifier("org.springframework.security.authenticationManager") ProviderManager authManager) {

        super(requestMatcher);
        setAuthenticationManager(authManager);
        // With this flag the base class passes the request down the rest of the chain right after
        // a successful authentication, before the success handler runs.
        setContinueChainBeforeSuccessfulAuthentication(true);
        setAuthenticationSuccessHandler(DO_NOTHING);
    }

    @Override
    public Authentication attemptAuthentication(HttpServletRequest request, HttpServletResponse response)
            throws AuthenticationException, IOException, ServletException {

        String token = extractToken(request);
        Authentication auth = new TokenAuthentication(token);
        return getAuthenticationManager().authenticate(auth);
    }

    @Nullable
    private String extractToken(HttpServletRequest request) {
        String authHeader = request.getHeader("Authorization");
        // replace removes every "Bearer" anywhere in the value, not just a leading one. "Bearer
        // abc" gives "abc", a header of just "Bearer" gives an empty string, and a missing header
        // gives null.
        return authHeader != null ? authHeader.replace("Bearer", "").trim() : null;
    }
}
