/*
 * Checks the admin's service calls in three ways: with the service token stored in the database,
 * with a bearer JWT signed by the test key, and with a wrong token or an expired JWT. The setup
 * writes the token before each test, and call posts an empty body with an optional bearer header.
 * Successful module and cache calls answer 204, failures inside a call answer 500, and refused
 * credentials answer 403.
 */
package org.cyberix.portal.controller;

import static org.assertj.core.api.Assertions.assertThat;

import io.jsonwebtoken.Jwts;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;

import org.cyberix.portal.PortalTest;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.modules.EpcProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * The admin's calls to the portal: with the service token the admin keeps in the database, or with
 * a JWT signed by the key whose public half the config names (validation.public_key).
 */
class ServiceControllerTest extends PortalTest {

    @Autowired
    private PortalDatabase database;

    /**
     * The token goes into the CONSTRUCTOR module's settings; toMutable().set keeps that module's
     * other values as they were. Without this step, ?token=service-token would be refused.
     */
    @BeforeEach
    void setServiceToken() {
        PropertiesDao properties = database.getProperties();
        properties.setProperties(properties.getProperties(Module.CONSTRUCTOR).toMutable()
                .set(EpcProperties.SERVICE_TOKEN, "service-token"), null);
    }

    @Test
    void adminReconfiguresModulesAndClearsCaches() {
        assertThat(call("/service/module/reconfigure/pcrf?token=service-token", null).getStatusCode())
                .isEqualTo(HttpStatus.NO_CONTENT);
        assertThat(call("/service/database/cache/clear?token=service-token&cache=PropertiesDao", null).getStatusCode())
                .isEqualTo(HttpStatus.NO_CONTENT);
        // This endpoint takes a form body rather than query parameters: the token and a JSON array
        // of ssid/domain pairs given as one string. It answers 200, not 204.
        MultiValueMap<String, String> ssids = new LinkedMultiValueMap<>();
        ssids.add("token", "service-token");
        ssids.add("keys", "[{\"ssid\": \"Cyberix-Guest\", \"domain\": \"city.region.root\"}]");
        assertThat(http.postForEntity(url("/service/invalidate/cache/ssid"), ssids, String.class).getStatusCode())
                .isEqualTo(HttpStatus.OK);
    }

    @Test
    void failedCallAnswers500AndLeavesTheTokenUsable() {
        // An unknown module or cache name makes the call fail inside with 500, not 403. The last
        // call checks that the same token still passes after those failures.
        assertThat(call("/service/module/reconfigure/no-such-module?token=service-token", null).getStatusCode())
                .isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        assertThat(call("/service/database/cache/clear?token=service-token&cache=NoSuchDao", null).getStatusCode())
                .isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        assertThat(call("/service/database/cache/clear?token=service-token", null).getStatusCode())
                .isEqualTo(HttpStatus.NO_CONTENT);
    }

    @Test
    void wrongTokenOrExpiredJwtIsRefused() throws Exception {
        assertThat(call("/service/database/cache/clear?token=guessed", null).getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
        // With no token parameter, only the bearer JWT counts. One that expired a minute ago is
        // refused, while one valid for five more minutes passes.
        assertThat(call("/service/database/cache/clear", jwt(Duration.ofMinutes(-1))).getStatusCode())
                .isEqualTo(HttpStatus.FORBIDDEN);
        assertThat(call("/service/database/cache/clear", jwt(Duration.ofMinutes(5))).getStatusCode())
                .isEqualTo(HttpStatus.NO_CONTENT);
    }

    /**
     * The request has no body. The Authorization header is added only when a bearer is given, so
     * the token-only calls send headers with nothing in them.
     */
    private ResponseEntity<String> call(String path, String bearer) {
        HttpHeaders headers = new HttpHeaders();
        if (bearer != null) {
            headers.setBearerAuth(bearer);
        }
        return http.postForEntity(url(path), new HttpEntity<>(headers), String.class);
    }

    /**
     * A JWT signed with the private half of the test key pair, valid for the given time from now.
     */
    private static String jwt(Duration validFor) throws Exception {
        // The PEM armour lines and all whitespace are stripped, which leaves the Base64 of the
        // PKCS#8 key that the RSA KeyFactory decodes.
        String pem = Files.readString(Path.of("src/test/resources/service-jwt-private.pem"))
                .replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
        // A negative validFor puts the expiration in the past, which is how the expired case is
        // made.
        return Jwts.builder().subject("admin").expiration(Date.from(Instant.now().plus(validFor))).signWith(key).compact();
    }
}
