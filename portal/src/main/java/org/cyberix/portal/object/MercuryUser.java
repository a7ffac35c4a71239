package org.cyberix.portal.object;

import grpc.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.cyberix.portal.tools.MercuryTools;

/**
 * A subscriber read from Mercury: name, tariff, check, reply and common attributes, and the way it
 * was verified (its Cyberix-User-Auth-Type common attribute). The lists are mutable.
 */
@Data
@NoArgsConstructor
public class MercuryUser implements Serializable {
    private String userName;
    private String tariffCode;
    private String verificationWay;
    private List<MercuryAttribute> checkAttrs = new ArrayList<>();
    private List<MercuryAttribute> replyAttrs = new ArrayList<>();
    private List<MercuryAttribute> commonAttrs = new ArrayList<>();

    public MercuryUser(User user) {
        this.userName = user.getName();
        this.tariffCode = user.getTariffCode();
        this.checkAttrs = MercuryTariff.fromProto(user.getCheckAttrsList());
        this.replyAttrs = MercuryTariff.fromProto(user.getReplyAttrsList());
        this.commonAttrs = MercuryTariff.fromProto(user.getCommonAttrsList());
        MercuryAttribute authType = MercuryTools.findAttribute("Cyberix-User-Auth-Type", commonAttrs);
        this.verificationWay = authType != null ? authType.getValue() : null;
    }
}
