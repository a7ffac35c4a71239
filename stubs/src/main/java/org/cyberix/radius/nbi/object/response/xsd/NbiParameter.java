package org.cyberix.radius.nbi.object.response.xsd;

/**
 * Stand-in for the maker's RADIUS NBI client library (module stubs): a named parameter of an SSID.
 */
public class NbiParameter {

    private final String name;
    private final String value;

    public NbiParameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
