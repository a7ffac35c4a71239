package grpc;

import java.util.List;

/**
 * Stand-in for the gRPC messages of the maker's Mercury client library (module stubs): a subscriber
 * with its tariff and its check, reply and common attributes.
 */
public final class User {

    private final String name;
    private final String domain;
    private final String tariffCode;
    private final List<Attribute> checkAttrs;
    private final List<Attribute> replyAttrs;
    private final List<Attribute> commonAttrs;

    public User(String name, String domain, String tariffCode, List<Attribute> checkAttrs,
                List<Attribute> replyAttrs, List<Attribute> commonAttrs) {
        this.name = name;
        this.domain = domain;
        this.tariffCode = tariffCode;
        this.checkAttrs = List.copyOf(checkAttrs);
        this.replyAttrs = List.copyOf(replyAttrs);
        this.commonAttrs = List.copyOf(commonAttrs);
    }

    public String getName() {
        return name;
    }

    public String getDomain() {
        return domain;
    }

    public String getTariffCode() {
        return tariffCode;
    }

    public List<Attribute> getCheckAttrsList() {
        return checkAttrs;
    }

    public List<Attribute> getReplyAttrsList() {
        return replyAttrs;
    }

    public List<Attribute> getCommonAttrsList() {
        return commonAttrs;
    }
}
