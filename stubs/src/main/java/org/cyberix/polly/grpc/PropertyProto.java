package org.cyberix.polly.grpc;

/**
 * Stand-in for the maker's Polly (poll service) client library (module stubs): a setting of the
 * poll service.
 */
public final class PropertyProto {

    private final String name;
    private final String value;

    public PropertyProto(String name, String value) {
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
