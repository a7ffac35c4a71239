package org.cyberix.radius.nbi.object.response.pcrf.userlists.xsd;

import org.cyberix.radius.nbi.object.response.xsd.NbiResponse;

/**
 * Stand-in for the maker's RADIUS NBI client library (module stubs): a page of access lists; the
 * detail holds the total number of lists found.
 */
public class NbiHotspotAccessListsResponse extends NbiResponse {

    private final NbiHotspotAccessListArray profiles;

    public NbiHotspotAccessListsResponse(Integer code, String detail) {
        this(code, detail, null);
    }

    public NbiHotspotAccessListsResponse(Integer code, String detail, NbiHotspotAccessListArray profiles) {
        super(code, detail);
        this.profiles = profiles;
    }

    public NbiHotspotAccessListArray getProfiles() {
        return profiles;
    }
}
