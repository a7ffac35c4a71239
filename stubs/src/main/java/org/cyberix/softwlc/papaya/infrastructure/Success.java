package org.cyberix.softwlc.papaya.infrastructure;

/**
 * Stand-in for the maker's Papaya (Mobile ID) client library (module stubs):
 * a successful answer and its body.
 *
 * @param <T> the type of the body of a successful answer
 */
public class Success<T> extends ApiResponse<T> {

    private final T data;

    public Success(T data, int statusCode) {
        super(ResponseType.Success, statusCode);
        this.data = data;
    }

    public T getData() {
        return data;
    }
}
