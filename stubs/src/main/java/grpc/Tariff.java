/*
 * Keeps a tariff's fields as given to its public constructor; each of the five attribute lists is
 * copied with List.copyOf into an unmodifiable list, so a null list or null element throws
 * NullPointerException, and later changes to the caller's lists do not show here.
 */
package grpc;

import java.util.List;

/**
 * Stand-in for the gRPC messages of the maker's Mercury client library (module stubs): a tariff,
 * its type ("hotspot" or "pcrf", see TariffType) and its attribute groups.
 */
public final class Tariff {

    private final String code;
    private final String name;
    private final String descr;
    private final String domain;
    private final String type;
    private final long created;
    private final boolean deactivated;
    private final List<Attribute> checkAttrs;
    private final List<Attribute> replyAttrs;
    private final List<Attribute> groupCheckAttrs;
    private final List<Attribute> groupReplyAttrs;
    private final List<Attribute> portalAttrs;

    public Tariff(String code, String name, String descr, String domain, String type, long created,
                  boolean deactivated, List<Attribute> checkAttrs, List<Attribute> replyAttrs,
                  List<Attribute> groupCheckAttrs, List<Attribute> groupReplyAttrs, List<Attribute> portalAttrs) {
        this.code = code;
        this.name = name;
        this.descr = descr;
        this.domain = domain;
        this.type = type;
        this.created = created;
        this.deactivated = deactivated;
        this.checkAttrs = List.copyOf(checkAttrs);
        this.replyAttrs = List.copyOf(replyAttrs);
        this.groupCheckAttrs = List.copyOf(groupCheckAttrs);
        this.groupReplyAttrs = List.copyOf(groupReplyAttrs);
        this.portalAttrs = List.copyOf(portalAttrs);
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getDescr() {
        return descr;
    }

    public String getDomain() {
        return domain;
    }

    public String getType() {
        return type;
    }

    /** The creation time, in seconds since the epoch. */
    public long getCreated() {
        return created;
    }

    public boolean getDeactivated() {
        return deactivated;
    }

    public List<Attribute> getCheckAttrsList() {
        return checkAttrs;
    }

    public List<Attribute> getReplyAttrsList() {
        return replyAttrs;
    }

    public List<Attribute> getGroupCheckAttrsList() {
        return groupCheckAttrs;
    }

    public List<Attribute> getGroupReplyAttrsList() {
        return groupReplyAttrs;
    }

    public List<Attribute> getPortalAttrsList() {
        return portalAttrs;
    }
}
