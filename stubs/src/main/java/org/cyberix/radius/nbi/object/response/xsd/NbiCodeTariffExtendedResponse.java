package org.cyberix.radius.nbi.object.response.xsd;

/**
 * Stand-in for the maker's RADIUS NBI client library (module stubs): the answer to
 * retrieveTariffListV5.
 */
public class NbiCodeTariffExtendedResponse extends NbiCodeTariffIncludeBrasResponse {

    public NbiCodeTariffExtendedResponse(Integer code, String detail) {
        this(code, detail, null);
    }

    public NbiCodeTariffExtendedResponse(Integer code, String detail, NbiSingleTariffWithBrasAttrsArray response) {
        super(code, detail, response);
    }
}
