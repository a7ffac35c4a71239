package org.cyberix.softwlc.papaya.infrastructure;

/**
 * Stand-in for the maker's Papaya (Mobile ID) client library (module stubs):
 * an answer failing on the service's side.
 *
 * @param <T> the type of the body of a successful answer
 */
public class ServerError<T> extends ApiResponse<T> {

    private final String message;

    public ServerError(String message, int statusCode) {
        super(ResponseType.ServerError, statusCode);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
