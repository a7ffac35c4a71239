package org.cyberix.polly.client;

import java.time.Duration;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the maker's Polly (poll service) client library (module stubs): a connection to the
 * poll service. The real client speaks gRPC to host:port; this one keeps the service's settings and
 * answers in memory, shared by all clients of the program.
 */
public class PollyClient implements AutoCloseable {

    private static final Map<String, String> PROPERTIES = new ConcurrentHashMap<>();
    private static final Set<String> ANSWERED = ConcurrentHashMap.newKeySet();

    public PollyClient(String host, int port) {
    }

    public PropertyClient getPropertyClient() {
        return new PropertyClient(PROPERTIES);
    }

    public StatisticsClient getStatisticsClient() {
        return new StatisticsClient(ANSWERED);
    }

    /** Whether the service answers within the timeout; the in-memory stand-in always does. */
    public boolean healthCheck(Duration timeout) {
        return true;
    }

    @Override
    public void close() {
    }
}
