package org.cyberix.portal.database.dao;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.cyberix.portal.core.poll.answer.Answer;
import org.cyberix.portal.core.poll.statistics.PollStatistics;
import org.cyberix.portal.core.poll.statistics.ResetStatisticsSpec;
import org.cyberix.portal.core.poll.statistics.SessionStatistics;
import org.cyberix.portal.core.queries.FetchPage;
import org.jetbrains.annotations.NotNull;

/**
 * Статистика опросов: each user takes a poll once, in a session holding the user's answers.
 */
public interface PollStatDao {

    boolean hasPolled(String user, int pollId);

    /**
     * Stores the user's answers to the poll as one session.
     */
    void save(List<Answer> answers, int pollId, String user);

    @NotNull
    PollStatistics getPollSummary(int pollId);

    /**
     * The text answers to the question keyed by their ids, in id order.
     */
    @NotNull
    Map<Integer, String> getTextAnswers(int pollId, int questionId, FetchPage page);

    /**
     * The sessions of the poll in the order they were taken, each with the texts of the chosen
     * options and the text answers.
     */
    @NotNull
    Iterator<SessionStatistics> getSessionSummary(int pollId);

    void reset(ResetStatisticsSpec spec);
}
