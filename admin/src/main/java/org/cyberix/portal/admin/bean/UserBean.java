package org.cyberix.portal.admin.bean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.cyberix.portal.admin.auth.Authorities;
import org.cyberix.portal.admin.auth.sso.AccessToken;
import org.cyberix.portal.core.AccessScope;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Оператор конструктора: логин, пароль, области доступа (домены) и полномочия, полученные при
 * входе. Two beans are equal when their logins are; the bean is the principal of the session, so
 * this is what limits an operator to one session.
 */
public class UserBean {

    private final String username;
    private final String password;
    private final List<AccessScope> scopes;
    private final Set<GrantedAuthority> authorities;
    private final Date loginDate = new Date();

    private String role;
    private String ipAddress;
    private String userTimezone;
    private String operatorName;
    private String operatorFamily;
    private boolean sso;
    private AccessToken accessToken;
    private String refreshToken;

    public UserBean(String username, String password,
                    Collection<AccessScope> scopes, Set<GrantedAuthority> authorities) {
        this.username = username;
        this.password = password;
        this.scopes = Collections.unmodifiableList(new ArrayList<>(scopes));
        this.authorities = Collections.unmodifiableSet(new HashSet<>(authorities));
    }

    /**
     * Whether the current request belongs to a logged-in operator.
     */
    public static boolean isAuthenticated() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        return authentication != null && authentication.isAuthenticated()
                && authentication.getPrincipal() instanceof UserBean;
    }

    public boolean hasAuthority(GrantedAuthority authority) {
        return authorities.contains(authority);
    }

    /**
     * Whether one of the operator's scopes includes the given one (the root scope includes all). A
     * superuser reaches every scope, the root one (of the "default" portal) too, as a superuser's
     * API token holds the root scope.
     */
    public boolean hasAccess(AccessScope scope) {
        return authorities.contains(Authorities.SUPERUSER) || scopes.stream().anyMatch(own -> own.includes(scope));
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public List<AccessScope> getScopes() {
        return scopes;
    }

    public Set<GrantedAuthority> getAuthorities() {
        return authorities;
    }

    public Date getLoginDate() {
        return loginDate;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getUserTimezone() {
        return userTimezone;
    }

    public void setUserTimezone(String userTimezone) {
        this.userTimezone = userTimezone;
    }

    public String getOperatorName() {
        return operatorName;
    }

    public void setOperatorName(String operatorName) {
        this.operatorName = operatorName;
    }

    public String getOperatorFamily() {
        return operatorFamily;
    }

    public void setOperatorFamily(String operatorFamily) {
        this.operatorFamily = operatorFamily;
    }

    public boolean isSSO() {
        return sso;
    }

    public void setSSO(boolean sso) {
        this.sso = sso;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof UserBean && username.equals(((UserBean) obj).username);
    }

    @Override
    public int hashCode() {
        return username.hashCode();
    }

    @Override
    public String toString() {
        return username;
    }
}
