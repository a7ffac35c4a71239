package org.cyberix.softwlc.pcrf.client.model;

/**
 * Stand-in for the maker's PCRF client library (module stubs): an open BRAS session.
 */
public class Session {

    private final String sessionId;
    private final String userName;
    private final String apDomain;

    public Session(String sessionId, String userName, String apDomain) {
        this.sessionId = sessionId;
        this.userName = userName;
        this.apDomain = apDomain;
    }

    public String getUserName() {
        return userName;
    }

    public String getApDomain() {
        return apDomain;
    }

    @Override
    public String toString() {
        return "Session{sessionId=" + sessionId + ", userName=" + userName + ", apDomain=" + apDomain + "}";
    }
}
