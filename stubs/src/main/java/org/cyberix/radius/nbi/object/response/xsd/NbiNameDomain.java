package org.cyberix.radius.nbi.object.response.xsd;

/**
 * Stand-in for the maker's RADIUS NBI client library (module stubs): a name in a domain (such as an
 * SSID).
 */
public class NbiNameDomain {

    private final String name;
    private final String domain;

    public NbiNameDomain(String name, String domain) {
        this.name = name;
        this.domain = domain;
    }

    public String getName() {
        return name;
    }

    public String getDomain() {
        return domain;
    }
}
