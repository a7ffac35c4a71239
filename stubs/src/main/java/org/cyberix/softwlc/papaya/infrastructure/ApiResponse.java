package org.cyberix.softwlc.papaya.infrastructure;

/**
 * Stand-in for the maker's Papaya (Mobile ID) client library (module stubs): an answer of the
 * Papaya service.
 *
 * @param <T> the type of the body of a successful answer
 */
public abstract class ApiResponse<T> {

    private final ResponseType responseType;
    private final int statusCode;

    protected ApiResponse(ResponseType responseType, int statusCode) {
        this.responseType = responseType;
        this.statusCode = statusCode;
    }

    public ResponseType getResponseType() {
        return responseType;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
