package org.cyberix.radius.nbi.object.response.xsd;

import java.util.List;

/**
 * Stand-in for the maker's RADIUS NBI client library (module stubs): a list of names in domains.
 */
public class NbiNameDomainArray {

    private final List<NbiNameDomain> item;

    public NbiNameDomainArray(List<NbiNameDomain> item) {
        this.item = item;
    }

    public List<NbiNameDomain> getItem() {
        return item;
    }
}
