package org.cyberix.softwlc.papaya.infrastructure;

/**
 * Stand-in for the maker's Papaya (Mobile ID) client library (module stubs):
 * an informational answer.
 *
 * @param <T> the type of the body of a successful answer
 */
public class Informational<T> extends ApiResponse<T> {

    private final String statusText;

    public Informational(String statusText, int statusCode) {
        super(ResponseType.Informational, statusCode);
        this.statusText = statusText;
    }

    public String getStatusText() {
        return statusText;
    }
}
