package org.cyberix.radius.nbi.object.response.xsd;

/**
 * Stand-in for the maker's RADIUS NBI client library (module stubs): the answer to getDomainsFlat.
 */
public class NbiDomainFlatResponse extends NbiResponse {

    private final NbiDomainFlatArray response;

    public NbiDomainFlatResponse(Integer code, String detail) {
        this(code, detail, null);
    }

    public NbiDomainFlatResponse(Integer code, String detail, NbiDomainFlatArray response) {
        super(code, detail);
        this.response = response;
    }

    public NbiDomainFlatArray getResponse() {
        return response;
    }
}
