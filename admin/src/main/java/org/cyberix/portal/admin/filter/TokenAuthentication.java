package org.cyberix.portal.admin.filter;

import com.auth0.jwt.interfaces.DecodedJWT;

import java.util.Collection;

import org.cyberix.portal.admin.bean.UserBean;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

/**
 * Authentication by an API token (JWT). Before the check it holds only the raw token; after it,
 * the operator the token names, the decoded token and the granted authorities.
 */
public class TokenAuthentication extends AbstractAuthenticationToken {

    private final String token;
    private final UserBean user;

    public TokenAuthentication(String token) {
        super(null);
        this.token = token;
        this.user = null;
        setAuthenticated(false);
    }

    public TokenAuthentication(UserBean user, DecodedJWT token,
                               Collection<? extends GrantedAuthority> authorities) {
        super(authorities);
        this.token = token.getToken();
        this.user = user;
        setAuthenticated(true);
    }

    public String getToken() {
        return token;
    }

    @Override
    public Object getCredentials() {
        return token;
    }

    @Override
    public Object getPrincipal() {
        return user;
    }
}
