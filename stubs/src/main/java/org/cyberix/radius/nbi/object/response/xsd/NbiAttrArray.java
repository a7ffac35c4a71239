package org.cyberix.radius.nbi.object.response.xsd;

import java.util.List;

/**
 * Stand-in for the maker's RADIUS NBI client library (module stubs): a list of RADIUS attributes.
 */
public class NbiAttrArray {

    private final List<NbiAttr> attr;

    public NbiAttrArray(List<NbiAttr> attr) {
        this.attr = attr;
    }

    public List<NbiAttr> getAttr() {
        return attr;
    }
}
