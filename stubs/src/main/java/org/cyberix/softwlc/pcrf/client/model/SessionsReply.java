package org.cyberix.softwlc.pcrf.client.model;

import java.util.List;

/**
 * Stand-in for the maker's PCRF client library (module stubs): the reply to getOpenSessions.
 */
public class SessionsReply extends Reply {

    private final List<Session> data;

    public SessionsReply(Integer code, List<String> args, List<Session> data) {
        super(code, args);
        this.data = data;
    }

    public List<Session> getData() {
        return data;
    }

    @Override
    public String toString() {
        return "SessionsReply{code=" + getCode() + ", data=" + data + "}";
    }
}
