package org.cyberix.polly.client;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.cyberix.polly.grpc.PropertyProto;

/**
 * Stand-in for the maker's Polly (poll service) client library (module stubs): the settings of the
 * poll service (such as questions.max), kept in memory by the stand-in.
 */
public class PropertyClient {

    private final Map<String, String> properties;

    PropertyClient(Map<String, String> properties) {
        this.properties = properties;
    }

    public List<PropertyProto> getAll() {
        return properties.entrySet().stream()
                .map(entry -> new PropertyProto(entry.getKey(), entry.getValue()))
                .collect(Collectors.toList());
    }

    public void set(Map<String, String> values) {
        properties.putAll(values);
    }
}
