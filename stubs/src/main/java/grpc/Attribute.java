package grpc;

/**
 * Stand-in for the gRPC messages of the maker's Mercury client library (module stubs): a RADIUS
 * attribute with its operator, such as {@code Cyberix-User-Expires < 1700000000}.
 */
public final class Attribute {

    private final String name;
    private final String op;
    private final String value;

    private Attribute(String name, String op, String value) {
        this.name = name;
        this.op = op;
        this.value = value;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getName() {
        return name;
    }

    /** The operator, "" when none is given. */
    public String getOp() {
        return op;
    }

    public String getValue() {
        return value;
    }

    public static final class Builder {
        private String name = "";
        private String op = "";
        private String value = "";

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setOp(String op) {
            this.op = op;
            return this;
        }

        public Builder setValue(String value) {
            this.value = value;
            return this;
        }

        public Attribute build() {
            return new Attribute(name, op, value);
        }
    }
}
