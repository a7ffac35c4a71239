/*
 * Represents a subscriber session on a BRAS. It is identified by session id, VRF and NAS IP, all
 * given to the constructor. equals and hashCode use exactly these three. Status and location type
 * are mutable and not part of identity. identityMap exports the identity plus the user MAC as
 * string pairs.
 */
package org.cyberix.portal.object;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.cyberix.portal.app.Router;
import org.jetbrains.annotations.NotNull;

public final class BrasSession extends RouterSessionImpl {

    private final String vrf;
    private final String sessionId;
    private String locationType;
    private BrasSessionStatus status;

    /**
     * The NAS IP is stored as the base class router IP, so later reads go through getRouterIp.
     */
    public BrasSession(@Nonnull String sessionId, @Nonnull String vrf, @Nonnull String nasIp) {
        this.sessionId = sessionId;
        this.vrf = vrf;
        this.setRouterIp(nasIp);
    }

    @Override
    public Router getRouter() {
        return Router.BRAS;
    }

    @Override
    @NotNull
    public String getSessionId() {
        return sessionId;
    }

    @NotNull
    public String getVrf() {
        return vrf;
    }

    public BrasSessionStatus getStatus() {
        return status;
    }

    public BrasSession setStatus(BrasSessionStatus status) {
        this.status = status;
        return this;
    }

    public String getLocationType() {
        return locationType;
    }

    public void setLocationType(String locationType) {
        this.locationType = locationType;
    }

    /**
     * Builds a new HashMap on each call, so a caller may change it freely. It has four keys, and
     * clientMac is included even though equality ignores it.
     */
    public Map<String, String> identityMap() {
        Map<String, String> identityMap = new HashMap<>();
        identityMap.put("vrf", this.getVrf());
        identityMap.put("sessionId", this.getSessionId());
        identityMap.put("nasIp", this.getRouterIp());
        identityMap.put("clientMac", this.getUserMac());

        return identityMap;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BrasSession that)) return false;

        // MAC, status and location type are not compared, so two objects for the same session id,
        // VRF and NAS IP are equal in any state.
        return new EqualsBuilder()
                .append(this.getSessionId(), that.getSessionId())
                .append(this.getVrf(), that.getVrf())
                .append(this.getRouterIp(), that.getRouterIp())
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(this.getSessionId())
                .append(this.getVrf())
                .append(this.getRouterIp())
                .toHashCode();
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.JSON_STYLE);
    }
}
