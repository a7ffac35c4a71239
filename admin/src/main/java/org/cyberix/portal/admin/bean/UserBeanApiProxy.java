package org.cyberix.portal.admin.bean;

import java.util.Collection;
import java.util.Set;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.cyberix.portal.core.AccessScope;
import org.springframework.security.core.GrantedAuthority;

/**
 * Подкласс UserBean, у которого {@link #equals(Object)} и {@link #hashCode()} учитывают класс,
 * так что <em>UserBean</em> и <em>UserBeanApiProxy</em> с одинаковыми логинами считаются разными.
 */
public class UserBeanApiProxy extends UserBean {

    public UserBeanApiProxy(String login, String password,
            Collection<AccessScope> scopes, Set<GrantedAuthority> authorities) {
        super(login, password, scopes, authorities);
    }

    @Override
    public boolean equals(Object obj) {
        // Requires the other side to be a proxy too, so a plain UserBean never equals a proxy when
        // compared from this side.
        return obj instanceof UserBeanApiProxy && super.equals(obj);
    }

    @Override
    public int hashCode() {
        // The class name is mixed in so that equal logins of different classes hash differently,
        // in line with equals.
        return new HashCodeBuilder()
                .append(super.getUsername())
                .append(this.getClass().getName())
                .toHashCode();
    }

}
