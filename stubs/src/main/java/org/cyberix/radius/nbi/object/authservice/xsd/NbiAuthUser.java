package org.cyberix.radius.nbi.object.authservice.xsd;

import org.cyberix.radius.nbi.object.response.xsd.NbiAttrArray;

/**
 * Stand-in for the maker's RADIUS NBI client library (module stubs): an admin user: the RADIUS
 * reply attributes of its roles and domains, its common attributes and its roles.
 */
public class NbiAuthUser {

    private final String user;
    private final NbiAttrArray reply;
    private final NbiAttrArray common;
    private final NbiAuthRolePrioArray rolePrioArray;

    public NbiAuthUser(String user, NbiAttrArray reply, NbiAttrArray common, NbiAuthRolePrioArray rolePrioArray) {
        this.user = user;
        this.reply = reply;
        this.common = common;
        this.rolePrioArray = rolePrioArray;
    }

    public String getUser() {
        return user;
    }

    public NbiAttrArray getReply() {
        return reply;
    }

    public NbiAttrArray getCommon() {
        return common;
    }

    public NbiAuthRolePrioArray getRolePrioArray() {
        return rolePrioArray;
    }
}
