package org.cyberix.portal.object;

import java.io.Serializable;
import java.util.Objects;

/**
 * Имя (SSID, пользователь, MAC или портал) вместе с доменом. Immutable; both parts may be null, and
 * equal parts give equal keys.
 */
public final class NameDomain implements Serializable {

    private final String name;

    private final String domain;

    public NameDomain(String name, String domain) {
        this.name = name;
        this.domain = domain;
    }

    public String getName() {
        return name;
    }

    public String getDomain() {
        return domain;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NameDomain that = (NameDomain) o;
        return Objects.equals(name, that.name) && Objects.equals(domain, that.domain);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, domain);
    }

    @Override
    public String toString() {
        return name + "@" + domain;
    }
}
