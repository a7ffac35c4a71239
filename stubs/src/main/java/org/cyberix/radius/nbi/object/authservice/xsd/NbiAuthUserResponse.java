package org.cyberix.radius.nbi.object.authservice.xsd;

import org.cyberix.radius.nbi.object.response.xsd.NbiResponse;

/**
 * Stand-in for the maker's RADIUS NBI client library (module stubs): the answer to getAuthUser.
 */
public class NbiAuthUserResponse extends NbiResponse {

    private final NbiAuthUser response;

    public NbiAuthUserResponse(Integer code, String detail) {
        this(code, detail, null);
    }

    public NbiAuthUserResponse(Integer code, String detail, NbiAuthUser response) {
        super(code, detail);
        this.response = response;
    }

    public NbiAuthUser getResponse() {
        return response;
    }
}
