package org.cyberix.polly.client;

import java.util.Set;

/**
 * Stand-in for the maker's Polly (poll service) client library (module stubs): which users have
 * answered which polls (kept in memory by the stand-in; no one answers a poll of it).
 */
public class StatisticsClient {

    private final Set<String> answered;

    StatisticsClient(Set<String> answered) {
        this.answered = answered;
    }

    public boolean hasPolled(String userName, int pollId) {
        return answered.contains(pollId + ":" + userName);
    }
}
