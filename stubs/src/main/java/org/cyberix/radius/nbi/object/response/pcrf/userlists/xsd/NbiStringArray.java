package org.cyberix.radius.nbi.object.response.pcrf.userlists.xsd;

import java.util.List;

/**
 * Stand-in for the maker's RADIUS NBI client library (module stubs): the entries of an access list.
 */
public class NbiStringArray {

    private final List<String> str;

    public NbiStringArray(List<String> str) {
        this.str = str;
    }

    public List<String> getStr() {
        return str;
    }
}
