/*
 * Represents a wireless user's session on an access point. Its identity is the user MAC, portal
 * name, SSID name and user domain, given to the constructor and stored through the base class
 * setters. equals and hashCode use only these four, so user state, end reason, session bound and
 * NAS IP alias can change without affecting equality or hash lookups. toString prints all fields
 * as JSON via reflection.
 */
package org.cyberix.portal.object;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.cyberix.portal.app.Router;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Содержит данные сессии Wireless пользователя с AP.
 */
public final class ApSession extends RouterSessionImpl {

    /**
     * Not set by the constructor, so getUserState returns null until setUserState has been called,
     * despite the annotation.
     */
    @NotNull
    private String userState;
    @Nullable
    private String endReason;
    @Nullable
    private String sessionBound;
    @Nullable
    private String nasIpAlias;

    public ApSession(String mac, String portalName, String ssidName, String userDomain) {
        this.setUserMac(mac);
        this.setUserDomain(userDomain);
        this.setPortalName(portalName);
        this.setSsidName(ssidName);
    }

    @Override
    public Router getRouter() {
        return Router.ACCESS_POINT;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The pattern match also returns false for null.
        if (!(o instanceof ApSession that)) return false;

        // EqualsBuilder treats two null values as equal, so sessions with the same missing field
        // still match.
        return new EqualsBuilder()
                .append(this.getUserMac(), that.getUserMac())
                .append(this.getPortalName(), that.getPortalName())
                .append(this.getSsidName(), that.getSsidName())
                .append(this.getUserDomain(), that.getUserDomain())
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, keeping equal sessions at equal hash codes.
        return new HashCodeBuilder(17, 37)
                .append(this.getUserMac())
                .append(this.getPortalName())
                .append(this.getSsidName())
                .append(this.getUserDomain())
                .toHashCode();
    }

    @Override
    public String toString() {
        // Reflection also takes in fields inherited from the base class.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.JSON_STYLE);
    }

    @NotNull
    public String getUserState() {
        return userState;
    }

    @Nullable
    public String getEndReason() {
        return endReason;
    }

    @Nullable
    public String getSessionBound() {
        return sessionBound;
    }

    @Nullable
    public String getNasIpAlias() {
        return nasIpAlias;
    }

    public void setUserState(@NotNull final String userState) {
        // The explicit check enforces the annotation at run time.
        if (userState == null) {
            throw new NullPointerException("userState is marked non-null but is null");
        }
        this.userState = userState;
    }

    public void setEndReason(@Nullable final String endReason) {
        this.endReason = endReason;
    }

    public void setSessionBound(@Nullable final String sessionBound) {
        this.sessionBound = sessionBound;
    }

    public void setNasIpAlias(@Nullable final String nasIpAlias) {
        this.nasIpAlias = nasIpAlias;
    }
}
