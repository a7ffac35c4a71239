package org.cyberix.radius.nbi.object.response.xsd;

/**
 * Stand-in for the maker's RADIUS NBI client library (module stubs): the answer to retrieveSSID.
 */
public class NbiCodeSsidResponse extends NbiResponse {

    private final NbiParameterArray response;

    public NbiCodeSsidResponse(Integer code, String detail) {
        this(code, detail, null);
    }

    public NbiCodeSsidResponse(Integer code, String detail, NbiParameterArray response) {
        super(code, detail);
        this.response = response;
    }

    public NbiParameterArray getResponse() {
        return response;
    }
}
