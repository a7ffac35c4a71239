/*
 * Derives a pair of Spring Security authorities, one for read access and one for write access,
 * from a single section name, so that access checks can compare against fixed authority objects.
 */
package org.cyberix.portal.admin.auth;

import java.util.Objects;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

public class SectionAuthority {
    private final String name;
    private final GrantedAuthority readAuth;
    private final GrantedAuthority writeAuth;

    public SectionAuthority(String name) {
        this.name = Objects.requireNonNull(name);
        // A name of "users" yields "users.read" and "users.write". A null name fails at
        // requireNonNull before either authority is built.
        readAuth = new SimpleGrantedAuthority(name + ".read");
        writeAuth = new SimpleGrantedAuthority(name + ".write");
    }

    public String name() {
        return name;
    }

    public GrantedAuthority read() {
        return readAuth;
    }

    public GrantedAuthority write() {
        return writeAuth;
    }
}
