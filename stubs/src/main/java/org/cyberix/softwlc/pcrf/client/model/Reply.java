package org.cyberix.softwlc.pcrf.client.model;

import java.util.List;

/**
 * Stand-in for the maker's PCRF client library (module stubs): a PCRF reply, its result code (see
 * PcrfErrorCode) and the arguments of the code's message.
 */
public class Reply {

    private final Integer code;
    private final List<String> args;

    public Reply(Integer code, List<String> args) {
        this.code = code;
        this.args = args;
    }

    public Integer getCode() {
        return code;
    }

    public List<String> getArgs() {
        return args;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{code=" + code + ", args=" + args + "}";
    }
}
