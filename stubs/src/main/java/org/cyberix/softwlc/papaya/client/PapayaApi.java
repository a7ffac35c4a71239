package org.cyberix.softwlc.papaya.client;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.OkHttpClient;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.softwlc.papaya.client.model.MobileIDAuthenticationRequest;
import org.cyberix.softwlc.papaya.client.model.SmsCodeCheckRequest;
import org.cyberix.softwlc.papaya.client.model.SmsCodeCheckResponse;
import org.cyberix.softwlc.papaya.infrastructure.ApiResponse;
import org.cyberix.softwlc.papaya.infrastructure.ClientError;
import org.cyberix.softwlc.papaya.infrastructure.Success;
import org.cyberix.stubs.DataFiles;
import org.json.JSONObject;

/**
 * Stand-in for the maker's Papaya (Mobile ID) client library (module stubs). The real client calls
 * the Papaya service over HTTP; this one accepts Mobile ID requests for the subscribers of the JSON
 * file named by the system property {@code stubs.papaya.data} (default: the classpath copy
 * {@code stubs/papaya.json}) and checks the SMS codes given for them. Papaya's call back to the
 * portal (the subscriber confirmed, or failed) is made by hand with the logged request id.
 */
public class PapayaApi {

    static final String PROPERTY = "stubs.papaya.data";

    private static final Logger logger = LogManager.getFormatterLogger(PapayaApi.class);
    private static final Map<String, Request> requests = new ConcurrentHashMap<>();

    private final String basePath;

    /** A client with no service behind it (the integration is off). */
    public PapayaApi() {
        this(null, getDefaultClient());
    }

    public PapayaApi(String basePath, OkHttpClient client) {
        this.basePath = basePath;
    }

    public static OkHttpClient getDefaultClient() {
        return new OkHttpClient();
    }

    /** Starts a Mobile ID sign-in; a known subscriber gets the id of the request. */
    public ApiResponse<String> mobileidAuthPostWithHttpInfo(MobileIDAuthenticationRequest request) throws IOException {
        JSONObject subscriber = subscriber(request.getMsisdn());
        if (subscriber == null) {
            return new ClientError<>("Unknown subscriber " + request.getMsisdn(), 404);
        }
        String authReqId = UUID.randomUUID().toString();
        requests.put(authReqId, new Request(subscriber.getString("smsCode")));
        logger.info("Papaya stand-in: Mobile ID request %s for %s", authReqId, request.getMsisdn());
        return new Success<>(authReqId, 200);
    }

    /** Checks the code; after the allowed number of wrong codes every check answers limit_reached. */
    public ApiResponse<SmsCodeCheckResponse> mobileidSmsCodeCommitPostWithHttpInfo(SmsCodeCheckRequest request)
            throws IOException {
        int maxCodeAttempts = data().getInt("maxCodeAttempts");
        Request found = requests.get(request.getAuthReqId());
        if (found == null) {
            return new ClientError<>("Unknown request " + request.getAuthReqId(), 404);
        }
        synchronized (found) {
            if (found.wrongCodes >= maxCodeAttempts) {
                return new Success<>(SmsCodeCheckResponse.limit_reached, 200);
            }
            if (found.smsCode.equals(request.getCode())) {
                requests.remove(request.getAuthReqId());
                return new Success<>(SmsCodeCheckResponse.correct, 200);
            }
            found.wrongCodes++;
            return new Success<>(found.wrongCodes >= maxCodeAttempts
                    ? SmsCodeCheckResponse.limit_reached : SmsCodeCheckResponse.incorrect, 200);
        }
    }

    private JSONObject subscriber(String msisdn) {
        return DataFiles.find(data().getJSONArray("subscribers"),
                subscriber -> subscriber.getString("msisdn").equals(msisdn));
    }

    private JSONObject data() {
        if (basePath == null) {
            throw new IllegalStateException("Papaya client is not configured");
        }
        return Holder.DATA;
    }

    /** The data, read once, when first asked for. */
    private static final class Holder {
        static final JSONObject DATA = DataFiles.load(PROPERTY, "stubs/papaya.json");
    }

    /** A sign-in waiting for its SMS code. */
    private static final class Request {
        final String smsCode;
        int wrongCodes;

        Request(String smsCode) {
            this.smsCode = smsCode;
        }
    }
}
