package org.cyberix.radius.nbi.object.response.domains.xsd;

import org.cyberix.radius.nbi.object.response.xsd.NbiResponse;

/**
 * Stand-in for the maker's RADIUS NBI client library (module stubs): the answer to retrieveDomain
 * (code 0 when the domain exists).
 */
public class NbiCodeDomainResponse extends NbiResponse {

    public NbiCodeDomainResponse(Integer code, String detail) {
        super(code, detail);
    }
}
