/*
 * Stores the answers users give to polls and reports on them. save writes, in one transaction, a
 * session row, then for each answered question a count increment and the rows of its chosen
 * options or its text. getPollSummary and getTextAnswers read the counts and rows back as totals
 * and pages. getSessionSummary rebuilds every session's answers, turning option ids into texts
 * from the poll's questions JSON, and reset deletes a whole poll's statistics or those of some
 * questions. The methods share no state other than the jOOQ context.
 */
package org.cyberix.portal.database.impl.jooq;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.portal.core.poll.Question;
import org.cyberix.portal.core.poll.answer.Answer;
import org.cyberix.portal.core.poll.answer.MultiOptionAnswer;
import org.cyberix.portal.core.poll.answer.OptionAnswer;
import org.cyberix.portal.core.poll.answer.TextAnswer;
import org.cyberix.portal.core.poll.option.Option;
import org.cyberix.portal.core.poll.option.TextOption;
import org.cyberix.portal.core.poll.statistics.PollStatistics;
import org.cyberix.portal.core.poll.statistics.QuestionStatistics;
import org.cyberix.portal.core.poll.statistics.ResetStatisticsSpec;
import org.cyberix.portal.core.poll.statistics.SessionStatistics;
import org.cyberix.portal.core.queries.FetchPage;
import org.cyberix.portal.database.dao.PollStatDao;
import org.cyberix.portal.database.impl.jooq.generated.tables.PollStatCount;
import org.cyberix.portal.database.impl.jooq.generated.tables.PollStatOption;
import org.cyberix.portal.database.impl.jooq.generated.tables.PollStatSession;
import org.cyberix.portal.database.impl.jooq.generated.tables.PollStatText;
import org.cyberix.portal.database.impl.jooq.generated.tables.Polls;
import org.cyberix.portal.database.json.PollJsonUtils;
import org.jetbrains.annotations.NotNull;
import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.impl.DSL;

/**
 * Data access for poll statistics. A session row records that a user took a poll; the chosen
 * options and the text answers of the session are rows of their own, and poll_stat_count counts
 * per question the sessions that answered it.
 */
public class PollStatDaoImpl implements PollStatDao {

    private static final PollStatSession SESSIONS = PollStatSession.POLL_STAT_SESSION;
    private static final PollStatCount COUNTS = PollStatCount.POLL_STAT_COUNT;
    private static final PollStatOption OPTIONS = PollStatOption.POLL_STAT_OPTION;
    private static final PollStatText TEXTS = PollStatText.POLL_STAT_TEXT;
    private static final Polls POLLS = Polls.POLLS;

    private final DSLContext context;

    public PollStatDaoImpl(DSLContext context) {
        this.context = context;
    }

    @Override
    public boolean hasPolled(String user, int pollId) {
        // True once any session of this user and poll exists, even one whose answers were all
        // empty.
        return context.fetchExists(SESSIONS, SESSIONS.USER.eq(user).and(SESSIONS.POLL_ID.eq(pollId)));
    }

    @Override
    public void save(List<Answer> answers, int pollId, String user) {
        // One transaction keeps counts and rows in step with sessions: if any insert fails, the
        // session and all its rows and increments roll back.
        context.transaction(configuration -> {
            DSLContext txContext = DSL.using(configuration);
            // The generated session id is needed as the session reference of the option and text
            // rows below.
            int sessionId = txContext
                    .insertInto(SESSIONS, SESSIONS.USER, SESSIONS.POLL_ID)
                    .values(user, pollId)
                    .returning(SESSIONS.ID)
                    .fetchOne()
                    .getId();
            for (Answer answer : answers) {
                // Unanswered questions add nothing: no count and no option or text row.
                if (!answer.hasValue()) {
                    continue;
                }
                int questionId = answer.getQuestionId();
                // The first answer to a question inserts a count of 1, and each later one hits the
                // duplicate key and adds 1, so three sessions answering question 7 leave a count
                // of 3.
                txContext
                        .insertInto(COUNTS, COUNTS.POLL_ID, COUNTS.QUESTION_ID, COUNTS.COUNT)
                        .values(pollId, questionId, 1)
                        .onDuplicateKeyUpdate()
                        .set(COUNTS.COUNT, COUNTS.COUNT.plus(1))
                        .execute();
                // A single-option answer contributes itself and a multi-option answer contributes
                // its parts; options without an id are not stored, although the question was
                // already counted.
                List<OptionAnswer> optionAnswers = new ArrayList<>();
                if (answer instanceof OptionAnswer) {
                    optionAnswers.add((OptionAnswer) answer);
                }
                if (answer instanceof MultiOptionAnswer) {
                    optionAnswers.addAll(((MultiOptionAnswer) answer).getOptionAnswers());
                }
                for (OptionAnswer optionAnswer : optionAnswers) {
                    if (optionAnswer.getOptionId() != null) {
                        txContext
                                .insertInto(OPTIONS, OPTIONS.SESSION_ID, OPTIONS.POLL_ID, OPTIONS.QUESTION_ID, OPTIONS.OPTION_ID)
                                .values(sessionId, pollId, questionId, optionAnswer.getOptionId())
                                .execute();
                    }
                }
                // A text answer that is null or empty is counted above but leaves no text row.
                if (answer instanceof TextAnswer && StringUtils.isNotEmpty(((TextAnswer) answer).getText())) {
                    txContext
                            .insertInto(TEXTS, TEXTS.SESSION_ID, TEXTS.POLL_ID, TEXTS.QUESTION_ID, TEXTS.TEXT)
                            .values(sessionId, pollId, questionId, ((TextAnswer) answer).getText())
                            .execute();
                }
            }
        });
    }

    @Override
    @NotNull
    public PollStatistics getPollSummary(int pollId) {
        return context.transactionResult(configuration -> {
            DSLContext txContext = DSL.using(configuration);
            // totalPolled counts sessions, including those that answered nothing, so it can exceed
            // any question's count.
            int totalPolled = txContext.fetchCount(SESSIONS, SESSIONS.POLL_ID.eq(pollId));
            // The statistics count from the oldest session kept; with none, from now.
            Timestamp since = txContext
                    .select(DSL.min(SESSIONS.TIMESTAMP))
                    .from(SESSIONS)
                    .where(SESSIONS.POLL_ID.eq(pollId))
                    .fetchOne()
                    .value1();

            // Number of text rows per question id, used as each question's text count.
            Map<Integer, Integer> textCounts = new HashMap<>();
            txContext
                    .select(TEXTS.QUESTION_ID, DSL.count())
                    .from(TEXTS)
                    .where(TEXTS.POLL_ID.eq(pollId))
                    .groupBy(TEXTS.QUESTION_ID)
                    .forEach(record -> textCounts.put(record.value1(), record.value2()));
            // Per question id, each chosen option id with the number of times it was chosen;
            // options nobody chose have no entry.
            Map<Integer, Map<Integer, Integer>> optionCounts = new HashMap<>();
            txContext
                    .select(OPTIONS.QUESTION_ID, OPTIONS.OPTION_ID, DSL.count())
                    .from(OPTIONS)
                    .where(OPTIONS.POLL_ID.eq(pollId))
                    .groupBy(OPTIONS.QUESTION_ID, OPTIONS.OPTION_ID)
                    .forEach(record -> optionCounts
                            .computeIfAbsent(record.value1(), id -> new LinkedHashMap<>())
                            .put(record.value2(), record.value3()));

            // One statistics entry per counted question, in question id order; questions without
            // text or option rows get 0 and an empty map. Example: count 3, two texts and options
            // {1=2, 4=1} for question 7.
            List<QuestionStatistics> questions = txContext
                    .selectFrom(COUNTS)
                    .where(COUNTS.POLL_ID.eq(pollId))
                    .orderBy(COUNTS.QUESTION_ID)
                    .fetch(record -> new QuestionStatistics(
                            record.getQuestionId(),
                            record.getCount(),
                            textCounts.getOrDefault(record.getQuestionId(), 0),
                            optionCounts.getOrDefault(record.getQuestionId(), new LinkedHashMap<>())));
            return new PollStatistics(pollId, totalPolled, since == null ? Instant.now() : since.toInstant(), questions);
        });
    }

    @Override
    @NotNull
    public Map<Integer, String> getTextAnswers(int pollId, int questionId, FetchPage page) {
        // Pages by id: afterId, when given, starts after that row, and the offset then skips rows
        // beyond it. For example, afterId 40, offset 0 and size 20 return the next 20 answers with
        // ids above 40.
        Condition condition = TEXTS.POLL_ID.eq(pollId).and(TEXTS.QUESTION_ID.eq(questionId));
        int offset = page.getOffset();
        if (page.getAfterId() != null) {
            condition = condition.and(TEXTS.ID.gt(page.getAfterId()));
        }
        // A LinkedHashMap keeps the answers in id order, mapping row id to text.
        Map<Integer, String> answers = new LinkedHashMap<>();
        context
                .select(TEXTS.ID, TEXTS.TEXT)
                .from(TEXTS)
                .where(condition)
                .orderBy(TEXTS.ID)
                .limit(offset, page.getSize())
                .forEach(record -> answers.put(record.value1(), record.value2()));
        return answers;
    }

    @Override
    @NotNull
    public Iterator<SessionStatistics> getSessionSummary(int pollId) {
        // Chosen options are given by their texts, so the poll's questions are read to find them.
        String questionsJson = context
                .select(POLLS.QUESTIONS)
                .from(POLLS)
                .where(POLLS.ID.eq(pollId))
                .fetchOne(POLLS.QUESTIONS);
        // Question id to option id to option text. It stays empty when the poll row is missing or
        // has no questions JSON, and every option then shows as its number.
        Map<Integer, Map<Integer, String>> optionTexts = new HashMap<>();
        if (questionsJson != null) {
            for (Question question : PollJsonUtils.questionsFromJson(questionsJson)) {
                Map<Integer, String> texts = new HashMap<>();
                for (Option option : question.getOptions()) {
                    texts.put(option.getId(), optionText(option));
                }
                optionTexts.put(question.getId(), texts);
            }
        }

        // Sessions in id order, each with an empty answer map that the two queries below fill.
        Map<Integer, SessionStatistics> sessions = new LinkedHashMap<>();
        context
                .selectFrom(SESSIONS)
                .where(SESSIONS.POLL_ID.eq(pollId))
                .orderBy(SESSIONS.ID)
                .forEach(record -> sessions.put(record.getId(),
                        new SessionStatistics(record.getTimestamp().toInstant(), new HashMap<>())));
        // Each chosen option becomes its text, or its id as a string when the poll's questions do
        // not contain that option.
        context
                .selectFrom(OPTIONS)
                .where(OPTIONS.POLL_ID.eq(pollId))
                .orderBy(OPTIONS.ID)
                .forEach(record -> addAnswer(sessions, record.getSessionId(), record.getQuestionId(),
                        optionTexts.getOrDefault(record.getQuestionId(), new HashMap<>())
                                .getOrDefault(record.getOptionId(), String.valueOf(record.getOptionId()))));
        context
                .selectFrom(TEXTS)
                .where(TEXTS.POLL_ID.eq(pollId))
                .orderBy(TEXTS.ID)
                .forEach(record -> addAnswer(sessions, record.getSessionId(), record.getQuestionId(), record.getText()));
        // All sessions and answers are loaded into memory before the iterator is returned, and
        // these queries run outside a transaction.
        return sessions.values().iterator();
    }

    @Override
    public void reset(ResetStatisticsSpec spec) {
        int pollId = spec.getPollId();
        context.transaction(configuration -> {
            DSLContext txContext = DSL.using(configuration);
            // A null list of question ids means the whole poll.
            if (spec.getQuestionIds() == null) {
                // The options and texts of the sessions go with them by their foreign keys.
                txContext.deleteFrom(SESSIONS).where(SESSIONS.POLL_ID.eq(pollId)).execute();
                txContext.deleteFrom(COUNTS).where(COUNTS.POLL_ID.eq(pollId)).execute();
            } else {
                // Only the answer rows and counts of the listed questions go; the sessions stay,
                // so totalPolled and the since time of getPollSummary are unchanged.
                List<Integer> questionIds = spec.getQuestionIds();
                txContext.deleteFrom(OPTIONS)
                        .where(OPTIONS.POLL_ID.eq(pollId)).and(OPTIONS.QUESTION_ID.in(questionIds)).execute();
                txContext.deleteFrom(TEXTS)
                        .where(TEXTS.POLL_ID.eq(pollId)).and(TEXTS.QUESTION_ID.in(questionIds)).execute();
                txContext.deleteFrom(COUNTS)
                        .where(COUNTS.POLL_ID.eq(pollId)).and(COUNTS.QUESTION_ID.in(questionIds)).execute();
            }
        });
    }

    private static void addAnswer(Map<Integer, SessionStatistics> sessions,
                                  int sessionId, int questionId, String answer) {
        // Rows whose session was not loaded, such as one saved after the session query, are
        // skipped.
        SessionStatistics session = sessions.get(sessionId);
        if (session != null) {
            // A question may collect several answers in one session, one per chosen option.
            session.getAnswers().computeIfAbsent(questionId, id -> new ArrayList<>()).add(answer);
        }
    }

    /**
     * The text of a text option; other options (rate values, images) are given by their ids.
     */
    private static String optionText(Option option) {
        return option instanceof TextOption ? ((TextOption) option).getText() : String.valueOf(option.getId());
    }
}
