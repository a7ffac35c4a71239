package org.cyberix.softwlc.ted.client;

import org.cyberix.softwlc.ted.client.entity.request.GuestChargeRequest;
import org.cyberix.softwlc.ted.client.entity.request.SearchRequest;
import org.cyberix.softwlc.ted.client.entity.response.GuestChargeResponse;
import org.cyberix.softwlc.ted.client.entity.response.SearchResponse;
import org.cyberix.stubs.DataFiles;
import org.json.JSONObject;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/**
 * Stand-in for the maker's TED (hotel PMS) client library (module stubs). The real client calls
 * the PMS through the RestTemplate it is given; this one finds the guests in the JSON file named
 * by the system property {@code stubs.ted.data} (default: the classpath copy
 * {@code stubs/ted.json}). As a billing stand-in it charges nothing: every charge answers unpaid;
 * only a test may have the charges accepted, through {@link #acceptCharges}.
 */
public class TedClientImpl implements TedClient {

    static final String PROPERTY = "stubs.ted.data";
    static final int GUEST_NOT_FOUND = 1;
    static final int CHARGE_DECLINED = 2;

    private static volatile boolean chargesAccepted;

    public TedClientImpl(RestTemplate restTemplate) {
    }

    @Override
    public ResponseEntity<SearchResponse> search(SearchRequest request) {
        JSONObject guest = DataFiles.find(data().getJSONArray("guests"),
                item -> item.getString("room").equals(request.getRoomNumber())
                        && item.getString("name").equalsIgnoreCase(request.getGuestName())
                        && item.getString("domain").equals(request.getDomain()));
        if (guest != null) {
            return ResponseEntity.ok(new SearchResponse(guest.getString("login"), 0, "OK"));
        }
        return ResponseEntity.ok(new SearchResponse(null, GUEST_NOT_FOUND,
                "No guest " + request.getGuestName() + " in room " + request.getRoomNumber()));
    }

    /** For tests only: whether the charges are accepted from now on. */
    static void acceptCharges(boolean accepted) {
        chargesAccepted = accepted;
    }

    @Override
    public ResponseEntity<GuestChargeResponse> charge(GuestChargeRequest request) {
        if (chargesAccepted) {
            return ResponseEntity.ok(new GuestChargeResponse(0, "OK"));
        }
        return ResponseEntity.ok(new GuestChargeResponse(CHARGE_DECLINED, "Charge declined: unpaid"));
    }

    @Override
    public void destroy() {
    }

    private static JSONObject data() {
        return Holder.DATA;
    }

    /** The data, read once, when first asked for. */
    private static final class Holder {
        static final JSONObject DATA = DataFiles.load(PROPERTY, "stubs/ted.json");
    }
}
