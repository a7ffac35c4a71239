package org.cyberix.logging.client.object;

import java.util.List;

/**
 * Stand-in for the maker's logging service client library (module stubs): who took an action:
 * address, login and domains.
 */
public class Sender {

    private final String ip;
    private final String userName;
    private final List<String> domains;

    public Sender(String ip, String userName, List<String> domains) {
        this.ip = ip;
        this.userName = userName;
        this.domains = domains;
    }

    @Override
    public String toString() {
        return "user=" + userName + ", ip=" + ip + ", domains=" + domains;
    }
}
