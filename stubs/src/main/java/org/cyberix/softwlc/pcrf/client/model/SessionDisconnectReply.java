package org.cyberix.softwlc.pcrf.client.model;

import java.util.List;

/**
 * Stand-in for the maker's PCRF client library (module stubs): the reply to disconnectAccount.
 */
public class SessionDisconnectReply extends Reply {

    public SessionDisconnectReply(Integer code, List<String> args) {
        super(code, args);
    }
}
