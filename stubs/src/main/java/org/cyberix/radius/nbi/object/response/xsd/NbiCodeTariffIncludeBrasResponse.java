package org.cyberix.radius.nbi.object.response.xsd;

/**
 * Stand-in for the maker's RADIUS NBI client library (module stubs): an answer listing tariffs.
 */
public class NbiCodeTariffIncludeBrasResponse extends NbiResponse {

    private final NbiSingleTariffWithBrasAttrsArray response;

    public NbiCodeTariffIncludeBrasResponse(Integer code, String detail) {
        this(code, detail, null);
    }

    public NbiCodeTariffIncludeBrasResponse(Integer code, String detail, NbiSingleTariffWithBrasAttrsArray response) {
        super(code, detail);
        this.response = response;
    }

    public NbiSingleTariffWithBrasAttrsArray getResponse() {
        return response;
    }
}
