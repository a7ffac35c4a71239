package org.cyberix.softwlc.papaya.infrastructure;

/**
 * Stand-in for the maker's Papaya (Mobile ID) client library (module stubs):
 * an answer refusing the request.
 *
 * @param <T> the type of the body of a successful answer
 */
public class ClientError<T> extends ApiResponse<T> {

    private final String message;

    public ClientError(String message, int statusCode) {
        super(ResponseType.ClientError, statusCode);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
