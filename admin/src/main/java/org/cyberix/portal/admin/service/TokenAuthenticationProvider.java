/*
 * Checks a bearer JWT and turns it into an authenticated TokenAuthentication carrying a user bean,
 * authorities and access scopes. authenticate drives the steps. validateToken rejects a null or
 * empty token and maps decoder verification errors to BadCredentialsException. checkTokenType
 * requires the type claim to read "access" in any letter case. The extract methods then read the
 * user, roles, authorities and domains claims. The static AUTHORITIES map, keyed by authority
 * name, narrows the token's authority names down to the known ones.
 */
package org.cyberix.portal.admin.service;

import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.admin.auth.Authorities;
import org.cyberix.portal.admin.auth.jwt.TokenFields;
import org.cyberix.portal.admin.bean.UserBean;
import org.cyberix.portal.admin.bean.UserBeanApiProxy;
import org.cyberix.portal.admin.filter.JwtDecoder;
import org.cyberix.portal.admin.filter.TokenAuthentication;
import org.cyberix.portal.core.AccessScope;
import org.jetbrains.annotations.NotNull;
import org.springframework.security.authentication.AuthenticationCredentialsNotFoundException;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

/**
 * General authentication provider for token-based access:
 * - accepts only tokens whose {@link TokenFields#TYPE} value is an access token
 * - throws an authentication exception if the token is missing or invalid
 */
@Service("epcTokenAuthProvider")
public class TokenAuthenticationProvider implements AuthenticationProvider {

    private static final Logger logger = LogManager.getFormatterLogger();

    private static final String ROLE_SUPERUSER = "ROLE_SUPERUSER";

    /**
     * Built once from Authorities.ALL, keyed by getAuthority(). Collectors.toMap throws
     * IllegalStateException if two entries share a name, which would fail class initialisation.
     */
    private static final Map<String, GrantedAuthority> AUTHORITIES = Authorities.ALL.stream()
            .collect(Collectors.toMap(GrantedAuthority::getAuthority, Function.identity()));

    private static final String ACCESS_TOKEN_TYPE = "access";

    private final JwtDecoder decoder;

    public TokenAuthenticationProvider(JwtDecoder decoder) {
        this.decoder = decoder;
    }

    /**
     * Order matters: signature and decoding first, then the token type, and only then are claims
     * read. A superuser role grants every known authority plus SUPERUSER and MANAGEMENT with ROOT
     * scope, and the token's authorities and domains claims are never read. The resulting
     * TokenAuthentication goes into the security context and is returned.
     */
    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        // The cast holds because ProviderManager only calls providers whose supports returns true,
        // and supports accepts only TokenAuthentication.
        TokenAuthentication auth = (TokenAuthentication) authentication;
        DecodedJWT token = validateToken(auth.getToken());
        checkTokenType(token);

        String login = extractUser(token);
        Set<String> roles = extractRoles(token);

        Set<GrantedAuthority> authorities;
        Collection<AccessScope> scopes;

        if (roles.contains(ROLE_SUPERUSER)) {
            // A fresh copy, so adding SUPERUSER and MANAGEMENT never changes the shared
            // Authorities.ALL, and the set simply ignores them if ALL already holds them.
            authorities = new HashSet<>(Authorities.ALL);
            authorities.add(Authorities.SUPERUSER);
            authorities.add(Authorities.MANAGEMENT);

            scopes = Collections.singletonList(AccessScope.ROOT);
        } else {
            try {
                // A NullPointerException raised while reading either claim becomes
                // BadCredentialsException, so such a failure is reported as bad credentials rather
                // than escaping as a runtime error.
                authorities = extractAuthorities(token);
                scopes = extractAccessScopes(token);
            } catch (NullPointerException e) {
                logger.debug("Token verification failed: " + e.getMessage());
                throw new BadCredentialsException("Token verification failed");
            }
        }

        UserBean user = new UserBeanApiProxy(login, null, scopes, authorities);
        TokenAuthentication tokenAuth = new TokenAuthentication(user, token, authorities);
        // The context is set here as well as the result being returned, so it holds the
        // authenticated user as soon as this method finishes.
        SecurityContextHolder.getContext().setAuthentication(tokenAuth);

        return tokenAuth;
    }

    private void checkTokenType(DecodedJWT token) {
        String type = TokenFields.TYPE.read(token);

        // Because the check uses equalsIgnoreCase, "Access" and "ACCESS" both pass, and any other
        // value is rejected.
        if (!type.equalsIgnoreCase(ACCESS_TOKEN_TYPE)) {
            throw new BadCredentialsException("Illegal token type");
        }
    }

    @Override
    public boolean supports(Class<?> auth) {
        // The match is on the exact class, so subclasses of TokenAuthentication are not supported.
        return auth.equals(TokenAuthentication.class);
    }

    @NotNull
    private DecodedJWT validateToken(String token) {
        // isEmpty covers both null, which the filter passes when the header is absent, and "",
        // which comes from a bare "Bearer" header.
        if (StringUtils.isEmpty(token)) {
            throw new AuthenticationCredentialsNotFoundException("Authentication token not found in request");
        }
        try {
            return decoder.decode(token);
        } catch (JWTVerificationException e) {
            logger.debug("Token verification failed: " + e.getMessage());
            throw new BadCredentialsException("Token verification failed");
        }
    }

    @NotNull
    private String extractUser(DecodedJWT token) {
        return TokenFields.USER.read(token);
    }

    @NotNull
    private Collection<AccessScope> extractAccessScopes(DecodedJWT token) {
        List<String> domains = TokenFields.DOMAINS.read(token);
        return domains.stream().map(AccessScope::fromDomainString).collect(Collectors.toList());
    }

    @NotNull
    private Set<GrantedAuthority> extractAuthorities(DecodedJWT token) {
        List<String> authorities = TokenFields.AUTHORITIES.read(token);
        // Names missing from AUTHORITIES map to null and are dropped. With ["A", "unknown"] and
        // only A known, the result holds just A's authority, and repeated names collapse into one
        // entry.
        return authorities.stream().map(AUTHORITIES::get).filter(Objects::nonNull).collect(Collectors.toSet());
    }

    @NotNull
    private Set<String> extractRoles(DecodedJWT token) {
        List<String> roles = TokenFields.ROLES.read(token);
        // A set makes the superuser check a hash lookup, and repeated roles collapse.
        return new HashSet<>(roles);
    }
}
