package org.cyberix.radius.nbi.object.response.xsd;

/**
 * Stand-in for the maker's RADIUS NBI client library (module stubs): an answer carrying one text
 * value.
 */
public class NbiCodeResponse extends NbiResponse {

    private final String response;

    public NbiCodeResponse(Integer code, String detail) {
        this(code, detail, null);
    }

    public NbiCodeResponse(Integer code, String detail, String response) {
        super(code, detail);
        this.response = response;
    }

    public String getResponse() {
        return response;
    }
}
