package org.cyberix.radius.nbi.object.authservice.xsd;

import org.cyberix.radius.nbi.object.response.xsd.NbiAttrArray;

/**
 * Stand-in for the maker's RADIUS NBI client library (module stubs): a role with the RADIUS reply
 * attributes it grants (null reply for an unknown role).
 */
public class NbiAuthRole {

    private final String role;
    private final NbiAttrArray reply;

    public NbiAuthRole(String role, NbiAttrArray reply) {
        this.role = role;
        this.reply = reply;
    }

    public String getRole() {
        return role;
    }

    public NbiAttrArray getReply() {
        return reply;
    }
}
