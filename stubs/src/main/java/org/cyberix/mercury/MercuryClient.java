package org.cyberix.mercury;

import grpc.Attribute;
import grpc.DataTariffResponse;
import grpc.DataUserResponse;
import grpc.Tariff;

import java.time.Instant;
import java.util.List;

import org.json.JSONObject;

/**
 * Stand-in for the maker's Mercury client library (module stubs). The real client calls the
 * Mercury RADIUS user and tariff store over gRPC; this one works on the subscribers and tariffs of
 * {@link MercuryData}. Requests Mercury refuses (an unknown user or tariff, a user that already
 * exists) fail with IllegalArgumentException.
 */
public class MercuryClient implements AutoCloseable {

    private final MercuryData data = MercuryData.get();

    public MercuryClient(String host, int port, boolean usePlaintext) {
    }

    public DataUserResponse retrieveUser(String name, String domain) {
        MercuryData.Account account = data.users.get(MercuryData.key(name, domain));
        return new DataUserResponse(account == null ? null : account.toUser());
    }

    /** Creates the user, with no tariff if tariffCode is null (the portal's registration sets it later). */
    public void createUser(String name, String domain, String tariffCode, List<Attribute> attributes) {
        if (tariffCode != null) {
            tariff(tariffCode);
        }
        MercuryData.Account account = data.new Account(name, domain, tariffCode);
        attributes.forEach(account::put);
        if (data.users.putIfAbsent(MercuryData.key(name, domain), account) != null) {
            throw new IllegalArgumentException("User already exists: " + MercuryData.key(name, domain));
        }
    }

    public DataUserResponse editUserReturningResult(String name, String domain, List<Attribute> attributes) {
        MercuryData.Account account = account(name, domain);
        attributes.forEach(account::put);
        return new DataUserResponse(account.toUser());
    }

    public void removeAttributes(String name, String domain, List<String> attributeNames) {
        account(name, domain).remove(attributeNames);
    }

    public DataTariffResponse retrieveTariff(String tariffCode) {
        JSONObject tariff = data.tariffs.get(tariffCode);
        if (tariff == null) {
            return new DataTariffResponse(null);
        }
        return new DataTariffResponse(new Tariff(tariff.getString("code"), tariff.getString("name"),
                tariff.optString("descr", ""), tariff.getString("domain"), tariff.getString("type"),
                Instant.parse(tariff.getString("created")).getEpochSecond(), tariff.optBoolean("deactivated", false),
                data.attrs(tariff.optJSONObject("check")), data.attrs(tariff.optJSONObject("reply")),
                data.attrs(tariff.optJSONObject("groupCheck")), data.attrs(tariff.optJSONObject("groupReply")),
                data.attrs(tariff.optJSONObject("portal"))));
    }

    public void setTariff(String name, String domain, String tariffCode) {
        tariff(tariffCode);
        account(name, domain).tariffCode = tariffCode;
    }

    /** Moves the user to the given step of its tariff's scenario (reply attribute Cyberix-User-State). */
    public void updateTariffScenarioIndex(String name, String domain, int state) {
        account(name, domain).put(Attribute.newBuilder().setName("Cyberix-User-State").setValue(String.valueOf(state)).build());
    }

    public void updateUserActivity(String name, String domain) {
        account(name, domain).lastActivity = Instant.now();
    }

    @Override
    public void close() {
    }

    private MercuryData.Account account(String name, String domain) {
        MercuryData.Account account = data.users.get(MercuryData.key(name, domain));
        if (account == null) {
            throw new IllegalArgumentException("No such user: " + MercuryData.key(name, domain));
        }
        return account;
    }

    private void tariff(String tariffCode) {
        if (!data.tariffs.containsKey(tariffCode)) {
            throw new IllegalArgumentException("No such tariff: " + tariffCode);
        }
    }
}
