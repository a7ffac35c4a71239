/*
 * Checks the poll shown after sign-in, the answers posted to /poll-submit and the internal
 * redirect that follows. Before each test a two-question poll is saved and linked to the portal
 * for English, and after each test it is deleted again. The pollId field carries the poll's id
 * from setup into the assertions, which read this poll's stored statistics. The first test also
 * stores an internal redirect URL for the portal and removes it in a finally block, so no other
 * test inherits it.
 */
package org.cyberix.portal.controller;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.URI;
import java.time.Instant;
import java.util.Collections;

import org.cyberix.portal.core.PollLink;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.core.poll.Poll;
import org.cyberix.portal.core.resource.LinkKey;
import org.cyberix.portal.core.resource.LinkName;
import org.cyberix.portal.core.resource.MimeTypes;
import org.cyberix.portal.core.resource.TextContent;
import org.cyberix.portal.database.dao.PollStatDao;
import org.cyberix.portal.database.dao.PollsDao;
import org.cyberix.portal.database.json.PollJsonUtils;
import org.cyberix.portal.core.queries.FetchPage;
import org.cyberix.stubs.http.PaymentAdvertStandIn;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * The portal's own poll, shown after signing in, and the internal redirect that may follow it.
 */
class PagePollControllerTest extends GuestTest {

    private PollsDao polls;
    private PollStatDao pollStat;
    private int pollId;

    /** A poll of the admin, linked to the portal for English. */
    @BeforeEach
    void linkPoll() {
        polls = database.getPolls();
        pollStat = database.getPollStat();
        // The nanoTime suffix keeps each saved poll's name distinct between methods and runs.
        // Question 1 is a required radio question; question 2 is a checkbox question that also
        // takes custom text.
        pollId = polls.save(PollJsonUtils.pollFromJson("{\"name\": \"Visit " + System.nanoTime() + "\", \"domain\": \"\","
                + " \"language\": \"en\", \"greeting\": \"A short poll\", \"questions\": ["
                + " {\"id\": 1, \"type\": \"radio\", \"text\": \"How did you find us?\", \"required\": true,"
                + "  \"options\": [{\"id\": 1, \"text\": \"Friends\"}, {\"id\": 2, \"text\": \"Internet\"}]},"
                + " {\"id\": 2, \"type\": \"check\", \"text\": \"What do you use?\", \"custom\": true,"
                + "  \"options\": [{\"id\": 1, \"text\": \"Mail\"}, {\"id\": 2, \"text\": \"Video\"}]}]}"));
        // Linking the saved poll to this portal is what lets the portal's /poll page offer it to
        // the guests below.
        polls.saveLinks(portal, Collections.singletonList(new PollLink(polls.get(pollId), portal.getId(), null, Instant.now())));
    }

    @AfterEach
    void removePoll() {
        // linkPoll saves a new poll for every test, so each one is deleted again here.
        polls.delete(pollId);
    }

    @Test
    void guestAnswersThePollAndGoesOnThroughTheInternalRedirect() throws Exception {
        LinkKey internalRedirect = new LinkKey(portal.getId(), LinkName.REDIRECT_URL_INTERNAL, PortalLanguage.byTag("en"));
        String pageUrl = PaymentAdvertStandIn.url() + "/internal-redirect/";
        // The resource is keyed by portal, link name and language. It points at the
        // /internal-redirect/ page of the test HTTP server, which sends the guest back.
        database.getPortalResources().set(internalRedirect, new TextContent(MimeTypes.PLAINTEXT, pageUrl));
        try {
            Guest guest = apGuest("default").signIn();

            ResponseEntity<String> page = guest.get("/poll");
            assertThat(page.getStatusCode()).isEqualTo(HttpStatus.OK);
            assertThat(page.getBody()).contains("action=\"poll-submit\"", "How did you find us?");

            // Option 2 for question 1, plus option 1 and the custom text "Games" for question 2,
            // fits both question types. The portal answers with a redirect to the stored URL that
            // carries the guest's login as phone.
            String next = guest.post("/poll-submit", "result", "[{\"questionId\": 1, \"optionId\": 2},"
                    + " {\"questionId\": 2, \"optionIds\": [1], \"text\": \"Games\"}]").getHeaders().getLocation().toString();
            assertThat(next).startsWith(pageUrl).contains("phone=" + guest.login);
            // A single submission counts as one polled guest, and the custom text is kept as a
            // text answer of question 2.
            assertThat(pollStat.getPollSummary(pollId).getTotalPolled()).isEqualTo(1);
            assertThat(pollStat.getTextAnswers(pollId, 2, FetchPage.all())).containsValue("Games");

            // The internal redirect page sends the guest back, through the access point's address.
            assertThat(new TestRestTemplate().getForEntity(URI.create(next), String.class).getHeaders().getLocation())
                    .hasToString("http://10.0.0.1:8888/cyberix_portal/internal-redirect-return");
            assertThat(location(guest.get("/internal-redirect-return"))).isEqualTo("/tariffs");
            // Answered once, the poll is not shown again.
            assertThat(guest.get("/poll").getStatusCode()).isEqualTo(HttpStatus.FOUND);
        } finally {
            database.getPortalResources().remove(internalRedirect);
        }
    }

    @Test
    void answersAreTakenOnlyFromASignedInGuestAndOnlyWhenTheyFitThePoll() throws Exception {
        // A guest who has not signed in is refused even for an empty answer list.
        Guest stranger = apGuest("default");
        assertThat(stranger.post("/poll-submit", "result", "[]").getBody()).contains("(FORBIDDEN)");

        Guest guest = apGuest("default").signIn();
        guest.get("/poll");
        // This answer leaves out question 1, which the poll marks as required. The portal refuses
        // it with a 403 page whose code reads INTERNAL_SERVER_ERROR, and no answer is recorded for
        // the guest.
        ResponseEntity<String> refused = guest.post("/poll-submit", "result", "[{\"questionId\": 2, \"optionIds\": [1]}]");
        assertThat(refused.getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
        assertThat(refused.getBody()).contains("(INTERNAL_SERVER_ERROR)");
        assertThat(pollStat.hasPolled(guest.login, pollId)).isFalse();
    }
}
