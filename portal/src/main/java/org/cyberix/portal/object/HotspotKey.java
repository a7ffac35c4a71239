/*
 * Holds a MAC string, a portal name and an SSID NameDomain in final fields, and bases equality,
 * hashing and toString on all three, so two keys built from equal values are interchangeable.
 */
package org.cyberix.portal.object;

import java.util.Objects;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.jetbrains.annotations.NotNull;

public class HotspotKey {

    private final String mac;

    private final String portal;

    private final NameDomain ssid;

    public HotspotKey(@NotNull String mac, @NotNull String portal, @NotNull NameDomain ssid) {
        // Null arguments throw NullPointerException here, so equals and hashCode never meet a
        // missing field.
        this.mac = Objects.requireNonNull(mac);
        this.portal = Objects.requireNonNull(portal);
        this.ssid = Objects.requireNonNull(ssid);
    }

    /**
     * Pairs the session's SSID name with its user domain to form the SSID part; a null among the
     * three values fails in the main constructor.
     */
    public HotspotKey(@NotNull RouterSession routerSession) {
        this(routerSession.getUserMac(), routerSession.getPortalName(),
                new NameDomain(routerSession.getSsidName(), routerSession.getUserDomain()));
    }

    @NotNull
    public String getMac() {
        return mac;
    }

    @NotNull
    public String getPortal() {
        return portal;
    }

    @NotNull
    public NameDomain getSsid() {
        return ssid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same class rather than instanceof, so a subclass instance never
        // equals a HotspotKey.
        if (o == null || getClass() != o.getClass()) return false;

        HotspotKey that = (HotspotKey) o;

        return new EqualsBuilder()
                .append(getMac(), that.getMac())
                .append(getPortal(), that.getPortal())
                .append(getSsid(), that.getSsid())
                .isEquals();
    }

    @Override
    public int hashCode() {
        // HashCodeBuilder requires odd seeds; fields go in the same order as equals so equal keys
        // hash alike.
        return new HashCodeBuilder(17, 37)
                .append(getMac())
                .append(getPortal())
                .append(getSsid())
                .toHashCode();
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("mac", mac)
                .append("portal", portal)
                .append("ssid", ssid)
                .toString();
    }
}
