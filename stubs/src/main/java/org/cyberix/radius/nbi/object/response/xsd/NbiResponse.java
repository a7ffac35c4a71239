package org.cyberix.radius.nbi.object.response.xsd;

/**
 * Stand-in for the maker's RADIUS NBI client library (module stubs): the answer of an NBI call, a
 * result code (0 for success) and a detail text.
 */
public class NbiResponse {

    private final Integer code;
    private final String detail;

    public NbiResponse(Integer code, String detail) {
        this.code = code;
        this.detail = detail;
    }

    public Integer getCode() {
        return code;
    }

    public String getDetail() {
        return detail;
    }
}
