/*
 * Holds a value-only triple of session id, NAS IP and VRF with field-based equality. These are the
 * same three values that identify a BrasSession, but the classes differ, so a descriptor never
 * equals a BrasSession.
 */
package org.cyberix.portal.object;

import java.util.Objects;

public class BrasSessionDescriptor {
    private final String nasIp;
    private final String sessionId;
    private final String vrf;

    /**
     * The argument order is sessionId, nasIp, vrf, unlike BrasSession's sessionId, vrf, nasIp.
     */
    public BrasSessionDescriptor(String sessionId, String nasIp, String vrf) {
        this.sessionId = sessionId;
        this.nasIp = nasIp;
        this.vrf = vrf;
    }

    public String getNasIp() {
        return nasIp;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getVrf() {
        return vrf;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing exact classes means a subclass instance never equals a plain descriptor.
        if (o == null || getClass() != o.getClass()) return false;
        BrasSessionDescriptor that = (BrasSessionDescriptor) o;
        return Objects.equals(getNasIp(), that.getNasIp()) && Objects.equals(getSessionId(), that.getSessionId()) && Objects.equals(getVrf(), that.getVrf());
    }

    @Override
    public int hashCode() {
        // Objects.hash accepts null fields, matching Objects.equals in equals.
        return Objects.hash(getNasIp(), getSessionId(), getVrf());
    }

    @Override
    public String toString() {
        return "BrasSessionDescriptor{" +
                "nasIp='" + nasIp + '\'' +
                ", sessionId='" + sessionId + '\'' +
                ", vrf='" + vrf + '\'' +
                '}';
    }
}
