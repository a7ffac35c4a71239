package org.cyberix.radius.nbi.object.response.xsd;

/**
 * Stand-in for the maker's RADIUS NBI client library (module stubs): an answer listing names in
 * domains.
 */
public class NbiCodeNameDomainResponse extends NbiResponse {

    private final NbiNameDomainArray response;

    public NbiCodeNameDomainResponse(Integer code, String detail) {
        this(code, detail, null);
    }

    public NbiCodeNameDomainResponse(Integer code, String detail, NbiNameDomainArray response) {
        super(code, detail);
        this.response = response;
    }

    public NbiNameDomainArray getResponse() {
        return response;
    }
}
