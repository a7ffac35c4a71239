package org.cyberix.radius.nbi.object.response.ssidlink.xsd;

import org.cyberix.radius.nbi.object.response.xsd.NbiResponse;

/**
 * Stand-in for the maker's RADIUS NBI client library (module stubs): the answer to
 * retrieveSSIDParametersByExternalUUID.
 */
public class NbiVendorSsidLinkParamsResponse extends NbiResponse {

    private final NbiVendorSsidLinkParams params;

    public NbiVendorSsidLinkParamsResponse(Integer code, String detail) {
        this(code, detail, null);
    }

    public NbiVendorSsidLinkParamsResponse(Integer code, String detail, NbiVendorSsidLinkParams params) {
        super(code, detail);
        this.params = params;
    }

    public NbiVendorSsidLinkParams getParams() {
        return params;
    }
}
