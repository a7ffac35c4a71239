package org.cyberix.radius.nbi.object.authservice.xsd;

import java.util.List;

/**
 * Stand-in for the maker's RADIUS NBI client library (module stubs): the roles of an admin user, by
 * priority.
 */
public class NbiAuthRolePrioArray {

    private final List<NbiAuthRolePrio> rolePrio;

    public NbiAuthRolePrioArray(List<NbiAuthRolePrio> rolePrio) {
        this.rolePrio = rolePrio;
    }

    public List<NbiAuthRolePrio> getRolePrio() {
        return rolePrio;
    }
}
