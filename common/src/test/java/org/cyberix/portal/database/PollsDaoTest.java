/*
 * Runs each test once per database from TestDatabase#databases, on wiped tables, with one fixed
 * two-question poll. The first test saves, updates, renames, links and deletes a poll, checking
 * that a repeated new poll is refused and that its links go with it. The second stores the answers
 * of two users. It checks the per-question summary, keyset paging of text answers, per-session
 * answers in save order, and partial and full resets.
 */
package org.cyberix.portal.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.cyberix.portal.core.AccessScope;
import org.cyberix.portal.core.PollLink;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.core.poll.Poll;
import org.cyberix.portal.core.poll.PollFilter;
import org.cyberix.portal.core.poll.Question;
import org.cyberix.portal.core.poll.QuestionType;
import org.cyberix.portal.core.poll.answer.impl.TextAndSingleOptionAnswer;
import org.cyberix.portal.core.poll.option.TextOption;
import org.cyberix.portal.core.poll.statistics.PollStatistics;
import org.cyberix.portal.core.poll.statistics.QuestionStatistics;
import org.cyberix.portal.core.poll.statistics.ResetStatisticsSpec;
import org.cyberix.portal.core.poll.statistics.SessionStatistics;
import org.cyberix.portal.core.queries.FetchPage;
import org.cyberix.portal.database.dao.PollStatDao;
import org.cyberix.portal.database.dao.PollsDao;
import org.cyberix.portal.database.exceptions.EntityAlreadyExistsException;
import org.cyberix.portal.database.exceptions.EntityNotFoundException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Polls, their links to portals and their statistics, through the jOOQ and the cached database.
 */
class PollsDaoTest {

    /**
     * Question 1 is a radio question with options 1 "yes" and 2 "no". Question 2 is free text with
     * no options. The statistics below refer to these ids.
     */
    private static final List<Question> QUESTIONS = Arrays.asList(
            new Question(1, QuestionType.RADIO, "Like it?", Arrays.asList(new TextOption(1, "yes"), new TextOption(2, "no")), true, true),
            new Question(2, QuestionType.TEXT, "Why?", Collections.emptyList(), false, false));

    @BeforeEach
    void clean() throws SQLException {
        TestDatabase.clean();
    }

    @ParameterizedTest
    @MethodSource("org.cyberix.portal.database.TestDatabase#databases")
    void pollsAreSavedUniqueByKeyAndLinkedToPortals(PortalDatabase database) {
        PollsDao polls = database.getPolls();
        // A null id makes save insert the poll and return the new id.
        int id = polls.save(poll(null, "hi"));
        assertEquals(QUESTIONS.size(), polls.get(id).getQuestions().size());
        // Saving a second new poll with the same data is refused.
        assertThrows(EntityAlreadyExistsException.class, () -> polls.save(poll(null, "hi")));

        // With an existing id, save updates that poll in place.
        polls.save(poll(id, "hello"));
        assertEquals("hello", polls.get(id).getGreeting());
        // The name regexp "^surv" matches "survey". A total of 1 shows that the update added no
        // row.
        assertEquals(1, polls.findAll(new PollFilter().matchingName("^surv")).getTotalCount());
        // id + 1 does not exist, so getAll fails as a whole rather than returning the one poll it
        // found.
        assertThrows(EntityNotFoundException.class, () -> polls.getAll(Arrays.asList(id, id + 1)));
        polls.save(new Poll(id, "renamed", AccessScope.ROOT, PortalLanguage.ENGLISH, QUESTIONS, "hello", null));
        assertEquals("renamed", polls.get(id).getName());
        // After the rename there is still a single poll.
        assertEquals(1, polls.findAll(new PollFilter()).getTotalCount());

        Portal portal = database.getPortals().createEmpty("guest", AccessScope.ROOT);
        // Links the stored poll to the portal, with the third PollLink argument left null.
        polls.saveLinks(portal, Collections.singletonList(new PollLink(polls.get(id), portal.getId(), null, Instant.now())));
        List<PollLink> links = database.getPollLinks().getAll(portal.getId());
        assertEquals(id, links.get(0).getPollId());
        assertEquals(PortalLanguage.ENGLISH, links.get(0).getPollData().getLanguage());
        // Linked portals come back by name, keyed by poll id.
        assertEquals(Collections.singletonMap(id, Collections.singletonList("guest")), polls.getLinkedPortals(Collections.singletonList(id)));

        polls.delete(id);
        // Deleting the poll also removes its links.
        assertEquals(Collections.emptyList(), polls.getLinks(portal));
        // A second delete of the same id fails.
        assertThrows(EntityNotFoundException.class, () -> polls.delete(id));
    }

    @ParameterizedTest
    @MethodSource("org.cyberix.portal.database.TestDatabase#databases")
    void statisticsCountAnswersPerQuestionAndAreReset(PortalDatabase database) {
        int pollId = database.getPolls().save(poll(null, "hi"));
        PollStatDao stat = database.getPollStat();
        assertFalse(stat.hasPolled("alice", pollId));
        // Alice picks option 2 ("no") for question 1 and writes "fine" for question 2. The
        // arguments are question id, option id and text, as the summary checks below bear out.
        stat.save(Arrays.asList(new TextAndSingleOptionAnswer(1, 2, null), new TextAndSingleOptionAnswer(2, null, "fine")), pollId, "alice");
        // Bob writes "maybe" for question 1 and gives neither option nor text for question 2.
        stat.save(Arrays.asList(new TextAndSingleOptionAnswer(1, null, "maybe"), new TextAndSingleOptionAnswer(2, null, null)), pollId, "bob");
        assertTrue(stat.hasPolled("alice", pollId));

        PollStatistics summary = stat.getPollSummary(pollId);
        assertEquals(2, summary.getTotalPolled());
        QuestionStatistics first = summary.getQuestions().get(0);
        // Question 1 was answered twice, once with text and once with option 2.
        assertEquals(2, first.getTotalAnswered());
        assertEquals(1, first.getTextAnswers());
        assertEquals(Collections.singletonMap(2, 1), first.getOptionAnswers());
        // Bob's empty answer to question 2 is not counted, which leaves only Alice's.
        assertEquals(1, summary.getQuestions().get(1).getTotalAnswered());

        // Text answers are keyed by their own id and fetched after a given id. Fetching after 0
        // with 10 per page yields Bob's single text for question 1.
        Map<Integer, String> texts = stat.getTextAnswers(pollId, 1, FetchPage.after(0, 10));
        assertEquals(Collections.singletonList("maybe"), List.copyOf(texts.values()));
        int textId = texts.keySet().iterator().next();
        // Paging after the last id seen returns nothing, which ends the keyset walk.
        assertTrue(stat.getTextAnswers(pollId, 1, FetchPage.after(textId, 10)).isEmpty());

        Iterator<SessionStatistics> sessions = stat.getSessionSummary(pollId);
        // Sessions come in save order. A chosen option is reported by its text, so Alice's option
        // 2 shows as "no".
        assertEquals(Map.of(1, List.of("no"), 2, List.of("fine")), sessions.next().getAnswers());
        // Bob's empty answer to question 2 leaves no entry for it.
        assertEquals(Map.of(1, List.of("maybe")), sessions.next().getAnswers());
        assertFalse(sessions.hasNext());

        // Resetting question 1 drops its statistics but keeps the sessions, so Alice still counts
        // as polled.
        stat.reset(new ResetStatisticsSpec(pollId, Collections.singletonList(1)));
        assertEquals(Collections.singletonList(2), stat.getPollSummary(pollId).getQuestions().stream()
                .map(QuestionStatistics::getQuestionId).collect(Collectors.toList()));
        assertTrue(stat.hasPolled("alice", pollId));
        // A full reset also removes the sessions, so hasPolled turns false and the total becomes
        // 0.
        stat.reset(ResetStatisticsSpec.resetAll(pollId));
        assertFalse(stat.hasPolled("alice", pollId));
        assertEquals(0, stat.getPollSummary(pollId).getTotalPolled());
    }

    /**
     * All test polls share the name "survey"; only the id and the greeting vary.
     */
    private static Poll poll(Integer id, String greeting) {
        return new Poll(id, "survey", AccessScope.ROOT, PortalLanguage.ENGLISH, QUESTIONS, greeting, null);
    }
}
