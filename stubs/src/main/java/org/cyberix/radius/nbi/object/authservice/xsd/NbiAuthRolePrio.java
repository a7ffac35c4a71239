package org.cyberix.radius.nbi.object.authservice.xsd;

/**
 * Stand-in for the maker's RADIUS NBI client library (module stubs): a role of an admin user; the
 * first role has the highest priority.
 */
public class NbiAuthRolePrio {

    private final String role;

    public NbiAuthRolePrio(String role) {
        this.role = role;
    }

    public String getRole() {
        return role;
    }
}
