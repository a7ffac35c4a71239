package org.cyberix.radius.nbi.object.response.xsd;

import java.util.List;

/**
 * Stand-in for the maker's RADIUS NBI client library (module stubs): a list of domain tree nodes.
 */
public class NbiDomainFlatArray {

    private final List<NbiDomainFlat> items;

    public NbiDomainFlatArray(List<NbiDomainFlat> items) {
        this.items = items;
    }

    public List<NbiDomainFlat> getItems() {
        return items;
    }
}
