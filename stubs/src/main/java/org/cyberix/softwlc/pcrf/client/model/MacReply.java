package org.cyberix.softwlc.pcrf.client.model;

import java.util.List;

/**
 * Stand-in for the maker's PCRF client library (module stubs): the reply to getMac, with the
 * registration found.
 */
public class MacReply extends Reply {

    private final MacRequest data;

    public MacReply(Integer code, List<String> args, MacRequest data) {
        super(code, args);
        this.data = data;
    }

    public MacRequest getData() {
        return data;
    }
}
