package grpc;

/**
 * Stand-in for the gRPC messages of the maker's Mercury client library (module stubs): the answer
 * to a tariff query, with the tariff when it exists.
 */
public final class DataTariffResponse {

    private final Tariff tariff;

    public DataTariffResponse(Tariff tariff) {
        this.tariff = tariff;
    }

    public boolean hasTariff() {
        return tariff != null;
    }

    public Tariff getTariff() {
        return tariff;
    }
}
