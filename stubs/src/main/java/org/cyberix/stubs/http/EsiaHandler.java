/*
 * Dispatches each request by path: the two OAuth calls first have their client_secret checked by
 * signed() as a detached CMS signature over scope, timestamp, client_id and state, then the
 * authorize call goes to SignIn and the token call to token(), which redeems the code and issues
 * access and refresh tokens. Any other path needs a bearer token that SignIn maps back to a grant.
 * The person path then serves only the oid of that grant's user, giving the name fields or the
 * contacts list, which is empty when the data has none. Certificates named per client are loaded
 * once, in the constructor; for a client that names none, a signature that verifies against any
 * certificate embedded in it is accepted.
 */
package org.cyberix.stubs.http;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for ESIA (the state sign-in service), part of the stand-in HTTP program
 * {@link StandInServer}, mounted under /esia. It answers what the portal's EsiaController sends:
 * the authorization redirect {@code /aas/oauth2/ac}, the token call {@code /aas/oauth2/te} and the
 * person calls {@code /rs/prns/{oid}} and {@code /rs/prns/{oid}/ctts}. Both ac and te must carry
 * in client_secret a valid detached CMS signature of scope + timestamp + client_id + state, made
 * by the certificate the data names for the client (if it names one). The access token is a JWT
 * whose subject claim urn:esia:sbj_id is the user's oid.
 */
final class EsiaHandler extends StandInHandler {

    private static final String PERSON_PATH = "/rs/prns/";

    private final BouncyCastleProvider provider = new BouncyCastleProvider();
    private final Map<String, X509CertificateHolder> clients = new HashMap<>();
    private final SignIn signIn;

    EsiaHandler(JSONObject data) throws Exception {
        JSONObject clients = data.getJSONObject("clients");
        for (String clientId : clients.keySet()) {
            String certificate = clients.getJSONObject(clientId).optString("certificate", null);
            this.clients.put(clientId, certificate == null ? null : certificate(certificate));
        }
        signIn = new SignIn(data.getJSONArray("users"));
    }

    @Override
    void serve(HttpExchange exchange, String path) throws IOException {
        Map<String, String> params = params(exchange);
        if (path.equals("/aas/oauth2/ac") || path.equals("/aas/oauth2/te")) {
            String clientId = params.get("client_id");
            if (!clients.containsKey(clientId) || !signed(clientId, params)) {
                json(exchange, 400, new JSONObject().put("error", "invalid_client")
                        .put("error_description", "unknown client or bad client_secret signature"));
            } else if (path.endsWith("/ac")) {
                signIn.authorize(exchange, params);
            } else {
                token(exchange, params);
            }
            return;
        }
        SignIn.Grant grant = signIn.byAccessToken(bearer(exchange));
        if (!path.startsWith(PERSON_PATH) || grant == null) {
            json(exchange, grant == null ? 401 : 404, new JSONObject().put("error", "not found or not authorized"));
            return;
        }
        String[] parts = path.substring(PERSON_PATH.length()).split("/");
        if (!parts[0].equals(String.valueOf(grant.user.getLong("oid")))) {
            json(exchange, 403, new JSONObject().put("error", "the token is for another person"));
        } else if (parts.length == 1) {
            JSONObject user = grant.user;
            json(exchange, 200, new JSONObject().put("firstName", user.getString("firstName"))
                    .put("lastName", user.getString("lastName")).put("middleName", user.optString("middleName", null))
                    .put("trusted", user.getBoolean("trusted")));
        } else if (parts[1].equals("ctts")) {
            JSONArray contacts = grant.user.optJSONArray("contacts");
            contacts = contacts == null ? new JSONArray() : contacts;
            json(exchange, 200, new JSONObject().put("size", contacts.length()).put("elements", contacts));
        } else {
            json(exchange, 404, new JSONObject().put("error", "not found"));
        }
    }

    private void token(HttpExchange exchange, Map<String, String> params) throws IOException {
        SignIn.Grant grant = "authorization_code".equals(params.get("grant_type"))
                ? signIn.redeem(params.get("code"), params.get("client_id"), params.get("redirect_uri")) : null;
        if (grant == null) {
            json(exchange, 400, new JSONObject().put("error", "invalid_grant"));
            return;
        }
        JSONObject claims = new JSONObject().put("urn:esia:sbj_id", grant.user.getLong("oid"))
                .put("urn:esia:sid", params.get("state")).put("client_id", grant.clientId).put("scope", grant.scope);
        json(exchange, 200, new JSONObject().put("access_token", signIn.accessToken(grant, claims))
                .put("refresh_token", signIn.refreshToken(grant)).put("token_type", "Bearer")
                .put("expires_in", SignIn.TOKEN_SECONDS).put("state", params.get("state")));
    }

    /** Whether client_secret is a valid signature of the request by the client's certificate. */
    private boolean signed(String clientId, Map<String, String> params) {
        String content = params.get("scope") + params.get("timestamp") + clientId + params.get("state");
        try {
            CMSSignedData signed = new CMSSignedData(new CMSProcessableByteArray(content.getBytes(StandardCharsets.UTF_8)),
                    Base64.getUrlDecoder().decode(params.get("client_secret")));
            Collection<SignerInformation> signers = signed.getSignerInfos().getSigners();
            for (SignerInformation signer : signers) {
                @SuppressWarnings("unchecked")
                Collection<X509CertificateHolder> certificates = signed.getCertificates().getMatches(signer.getSID());
                X509CertificateHolder certificate = certificates.isEmpty() ? null : certificates.iterator().next();
                X509CertificateHolder expected = clients.get(clientId);
                if (certificate == null || expected != null && !expected.equals(certificate)
                        || !signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(provider).build(certificate))) {
                    return false;
                }
            }
            return !signers.isEmpty();
        } catch (Exception e) {
            StandInServer.log("ESIA signature check failed: " + e);
            return false;
        }
    }

    private static X509CertificateHolder certificate(String path) throws Exception {
        try (InputStream in = Files.newInputStream(Paths.get(path))) {
            return new X509CertificateHolder(CertificateFactory.getInstance("X.509").generateCertificate(in).getEncoded());
        }
    }
}
