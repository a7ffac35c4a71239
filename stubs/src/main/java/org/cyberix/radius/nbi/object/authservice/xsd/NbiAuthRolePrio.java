package org.cyberix.radius.nbi.object.authservice.xsd;

/**
 * Stand-in for the maker's RADIUS NBI client library (module stubs): a role of an admin user with its
 * priority (0 is the first).
 */
public class NbiAuthRolePrio {

    private final String role;
    private final int prio;

    public NbiAuthRolePrio(String role, int prio) {
        this.role = role;
        this.prio = prio;
    }

    public String getRole() {
        return role;
    }

    public int getPrio() {
        return prio;
    }
}
