package grpc;

/**
 * Stand-in for the gRPC messages of the maker's Mercury client library (module stubs): the answer
 * to a user query, with the user when it exists.
 */
public final class DataUserResponse {

    private final User user;

    public DataUserResponse(User user) {
        this.user = user;
    }

    public boolean hasUser() {
        return user != null;
    }

    public User getUser() {
        return user;
    }
}
