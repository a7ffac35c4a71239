package org.cyberix.radius.nbi.object.response.xsd;

import java.util.List;

/**
 * Stand-in for the maker's RADIUS NBI client library (module stubs): the parameters of an SSID.
 */
public class NbiParameterArray {

    private final List<NbiParameter> attr;

    public NbiParameterArray(List<NbiParameter> attr) {
        this.attr = attr;
    }

    public List<NbiParameter> getAttr() {
        return attr;
    }
}
