package org.cyberix.radius.nbi.object.authservice.xsd;

import org.cyberix.radius.nbi.object.response.xsd.NbiAttrArray;

/**
 * Stand-in for the maker's RADIUS NBI client library (module stubs): a role with the RADIUS reply
 * attributes it grants (null reply for an unknown role).
 */
public class NbiAuthRole {

    private final NbiAttrArray reply;

    public NbiAuthRole(NbiAttrArray reply) {
        this.reply = reply;
    }

    public NbiAttrArray getReply() {
        return reply;
    }
}
