/*
 * Wraps a poll statistics DAO and caches only whether a user has answered a poll. Statistics, text
 * answers and session summaries pass straight to the backend. Saving answers marks the pair as
 * polled, and any reset clears the whole cache.
 */
package org.cyberix.portal.database.impl.caffeine;

import com.github.benmanes.caffeine.cache.Cache;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.cyberix.portal.core.poll.answer.Answer;
import org.cyberix.portal.core.poll.statistics.PollStatistics;
import org.cyberix.portal.core.poll.statistics.ResetStatisticsSpec;
import org.cyberix.portal.core.poll.statistics.SessionStatistics;
import org.cyberix.portal.core.queries.FetchPage;
import org.cyberix.portal.database.dao.CachedDao;
import org.cyberix.portal.database.dao.PollStatDao;
import org.jetbrains.annotations.NotNull;

/**
 * Caches whether a user has taken a poll; the statistics are read from the backend.
 */
public class CachedPollStatDao implements PollStatDao, CachedDao {

    private static final String PREFIX = "pollStat.";

    private final PollStatDao backend;

    /**
     * Keys are (user, poll id). False results are cached as well, so the backend is asked once per
     * pair until save, reset or expiry changes the entry.
     */
    private final Cache<Pair<String, Integer>, Boolean> polled;

    CachedPollStatDao(PollStatDao backend, CacheRegistry registry) {
        this.backend = backend;
        this.polled = registry.newCache(PREFIX + "polled");
    }

    @Override
    public boolean hasPolled(String user, int pollId) {
        return polled.get(Pair.of(user, pollId), k -> backend.hasPolled(user, pollId));
    }

    @Override
    public void save(List<Answer> answers, int pollId, String user) {
        backend.save(answers, pollId, user);
        // Put after the backend save, so a save that throws leaves the entry as it was; putting
        // true spares the next hasPolled a backend read.
        polled.put(Pair.of(user, pollId), true);
    }

    @Override
    @NotNull
    public PollStatistics getPollSummary(int pollId) {
        return backend.getPollSummary(pollId);
    }

    @Override
    @NotNull
    public Map<Integer, String> getTextAnswers(int pollId, int questionId, FetchPage page) {
        return backend.getTextAnswers(pollId, questionId, page);
    }

    @Override
    @NotNull
    public Iterator<SessionStatistics> getSessionSummary(int pollId) {
        return backend.getSessionSummary(pollId);
    }

    @Override
    public void reset(ResetStatisticsSpec spec) {
        backend.reset(spec);
        // A full reset removes the sessions, so users of the poll may take it again.
        polled.invalidateAll();
    }

    @Override
    public void invalidateCache() {
        polled.invalidateAll();
    }
}
