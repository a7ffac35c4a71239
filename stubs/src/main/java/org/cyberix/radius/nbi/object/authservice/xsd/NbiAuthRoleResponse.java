package org.cyberix.radius.nbi.object.authservice.xsd;

import org.cyberix.radius.nbi.object.response.xsd.NbiResponse;

/**
 * Stand-in for the maker's RADIUS NBI client library (module stubs): the answer to getAuthRole.
 */
public class NbiAuthRoleResponse extends NbiResponse {

    private final NbiAuthRole response;

    public NbiAuthRoleResponse(Integer code, String detail) {
        this(code, detail, null);
    }

    public NbiAuthRoleResponse(Integer code, String detail, NbiAuthRole response) {
        super(code, detail);
        this.response = response;
    }

    public NbiAuthRole getResponse() {
        return response;
    }
}
