package org.cyberix.softwlc.pcrf.client.model;

import java.util.List;

/**
 * Stand-in for the maker's PCRF client library (module stubs): the reply to findL2Subnet (no data
 * when no subnet matches).
 */
public class SubnetReply extends Reply {

    private final Subnet data;

    public SubnetReply(Integer code, List<String> args, Subnet data) {
        super(code, args);
        this.data = data;
    }

    public Subnet getData() {
        return data;
    }

    @Override
    public String toString() {
        return "SubnetReply{code=" + getCode() + ", data=" + data + "}";
    }
}
