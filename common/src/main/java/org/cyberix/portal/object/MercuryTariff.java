/*
 * Converts a gRPC Tariff message from Mercury into a serializable object. The constructor copies
 * the scalar fields, turns the creation time from seconds into a Calendar, and passes each of the
 * five attribute lists through fromProto. All fields are final and are read only through the
 * generated getters.
 */
package org.cyberix.portal.object;

import grpc.Attribute;
import grpc.Tariff;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;

/**
 * A tariff read from Mercury, with its attribute lists.
 */
@Getter
public class MercuryTariff implements Serializable {
    private final String code;
    private final String name;
    private final String descr;
    private final String domain;
    private final String type;
    private final Calendar created;
    private final boolean deactivated;
    private final List<MercuryAttribute> checkAttrs;
    private final List<MercuryAttribute> replyAttrs;
    private final List<MercuryAttribute> groupCheckAttrs;
    private final List<MercuryAttribute> groupReplyAttrs;
    private final List<MercuryAttribute> portalAttrs;

    public MercuryTariff(Tariff tariff) {
        this.code = tariff.getCode();
        this.name = tariff.getName();
        this.descr = tariff.getDescr();
        this.domain = tariff.getDomain();
        this.type = tariff.getType();
        // The Tariff carries seconds since the epoch, and multiplying by 1000L in long arithmetic
        // gives milliseconds without int overflow, so 90 becomes 90000. The Calendar uses the
        // default time zone.
        this.created = Calendar.getInstance();
        this.created.setTimeInMillis(tariff.getCreated() * 1000L);
        this.deactivated = tariff.getDeactivated();
        this.checkAttrs = fromProto(tariff.getCheckAttrsList());
        this.replyAttrs = fromProto(tariff.getReplyAttrsList());
        this.groupCheckAttrs = fromProto(tariff.getGroupCheckAttrsList());
        this.groupReplyAttrs = fromProto(tariff.getGroupReplyAttrsList());
        this.portalAttrs = fromProto(tariff.getPortalAttrsList());
    }

    /**
     * Mutable copies; an empty operator becomes null.
     */
    public static List<MercuryAttribute> fromProto(List<Attribute> attributes) {
        // Each call builds a new ArrayList, so no two tariffs share an attribute list.
        return attributes.stream()
                .map(a -> new MercuryAttribute(a.getName(), a.getOp().isEmpty() ? null : a.getOp(), a.getValue()))
                .collect(Collectors.toCollection(ArrayList::new));
    }
}
