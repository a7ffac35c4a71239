package org.cyberix.softwlc.pcrf.client.model;

import java.util.List;

/**
 * Stand-in for the maker's PCRF client library (module stubs): the counts asked for, one per type.
 */
public class SessionsStatReply extends Reply {

    private final List<ParamLong> data;

    public SessionsStatReply(Integer code, List<String> args, List<ParamLong> data) {
        super(code, args);
        this.data = data;
    }

    public List<ParamLong> getData() {
        return data;
    }
}
