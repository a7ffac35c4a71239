/*
 * Walks a guest through the poll step: the portal's Polly settings are saved and reconfigured
 * through the service endpoint, and a poll is created and linked to the default portal. The guest
 * is then redirected to Polly with an HMAC-signed token, and on returning is moved to user state
 * 2. The poll link and the poll are removed in finally, so no later test finds a poll bound to the
 * default portal.
 */
package org.cyberix.portal.controller;

import static org.assertj.core.api.Assertions.assertThat;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.net.URI;
import java.time.Instant;
import java.util.List;

import org.cyberix.portal.core.AccessScope;
import org.cyberix.portal.core.PollLink;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.core.poll.Poll;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.modules.EpcProperties;
import org.cyberix.portal.core.property.modules.PollyProperties;
import org.cyberix.portal.database.dao.PollsDao;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * A guest in the poll step of the access point's scenario (state1) is sent to the external poll
 * service Polly with a signed token and, back from it, moved on to the next step.
 */
class PollControllerTest extends GuestFlowTest {

    @Test
    void guestAnswersThePollAtPollyAndComesBack() throws Exception {
        // The service token set here is the one the reconfigure request below passes as its token
        // parameter, so this must come first.
        configure(settings(Module.CONSTRUCTOR).set(EpcProperties.SERVICE_TOKEN, "poll-test-token"));
        configure(settings(Module.POLLY).set(PollyProperties.ENABLED, true)
                .set(PollyProperties.HTTP_URL, "http://polly.example/").set(PollyProperties.SECRET, "polly-secret"));
        // The admin hands the new settings to the running portal.
        assertThat(http.postForEntity(url("/service/module/reconfigure/polly?token=poll-test-token"), null, String.class)
                .getStatusCode()).isEqualTo(HttpStatus.NO_CONTENT);
        PollsDao polls = database.getPolls();
        Portal portal = database.getPortals().findByName("default");
        // A poll with no questions and an empty greeting is enough for the redirect; save returns
        // the id that the token's id claim is checked against.
        int pollId = polls.save(Poll.builder().name("Guest survey").scope(AccessScope.ROOT)
                .language(PortalLanguage.ENGLISH).questions(List.of()).greeting("").build());
        polls.saveLinks(portal, List.of(new PollLink(polls.get(pollId), portal.getId(), null, Instant.now())));
        try {
            // Starting in state1 places the signed-in guest in the poll step, which is what makes
            // the poll redirect apply.
            Guest guest = new Guest("a8:5b:78:12:00:51", "state1").signIn("9001200051");

            URI polly = guest.get("/poll-redirect").getHeaders().getLocation();

            assertThat(polly.toString()).startsWith("http://polly.example/?token=");
            // Verifying with the same secret proves the token was signed with the configured Polly
            // secret; any other key makes verify throw.
            DecodedJWT token = JWT.require(Algorithm.HMAC256("polly-secret")).build()
                    .verify(UriComponentsBuilder.fromUri(polly).build().getQueryParams().getFirst("token"));
            assertThat(token.getClaim("id").asInt()).isEqualTo(pollId);
            assertThat(token.getClaim("user").asString()).isEqualTo(guest.login);
            // The redirect claim tells Polly where to send the guest back, here the portal's
            // poll-return path.
            assertThat(token.getClaim("redirect").asString()).endsWith("/cyberix_portal/poll-return");

            ResponseEntity<String> back = guest.get("/poll-return");

            assertThat(back.getStatusCode()).isEqualTo(HttpStatus.FOUND);
            // State 2 is reported both as a response header and as the user's stored attribute, so
            // the step change is seen by the client and kept in the user record.
            assertThat(back.getHeaders().getFirst("X-Cyberix-CP-Cyberix-User-State")).isEqualTo("2");
            assertThat(mercuryAttribute(guest.login, "Cyberix-User-State").getValue()).isEqualTo("2");
        } finally {
            // Passing null clears the portal's poll links before the poll itself is deleted.
            polls.saveLinks(portal, null);
            polls.delete(pollId);
        }
    }
}
