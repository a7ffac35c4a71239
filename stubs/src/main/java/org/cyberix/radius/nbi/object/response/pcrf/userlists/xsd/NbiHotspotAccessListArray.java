package org.cyberix.radius.nbi.object.response.pcrf.userlists.xsd;

import java.util.List;

/**
 * Stand-in for the maker's RADIUS NBI client library (module stubs): a page of access lists.
 */
public class NbiHotspotAccessListArray {

    private final List<NbiHotspotAccessList> profiles;

    public NbiHotspotAccessListArray(List<NbiHotspotAccessList> profiles) {
        this.profiles = profiles;
    }

    public List<NbiHotspotAccessList> getProfiles() {
        return profiles;
    }
}
