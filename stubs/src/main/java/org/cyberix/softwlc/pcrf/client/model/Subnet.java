package org.cyberix.softwlc.pcrf.client.model;

/**
 * Stand-in for the maker's PCRF client library (module stubs): an L2 subnet of a BRAS, with the
 * SSID, portal and user domain its subscribers get.
 */
public class Subnet {

    private final String ssidName;
    private final String portalId;
    private final String userDomain;

    public Subnet(String ssidName, String portalId, String userDomain) {
        this.ssidName = ssidName;
        this.portalId = portalId;
        this.userDomain = userDomain;
    }

    public String getSsidName() {
        return ssidName;
    }

    public String getPortalId() {
        return portalId;
    }

    public String getUserDomain() {
        return userDomain;
    }

    @Override
    public String toString() {
        return "Subnet{ssidName=" + ssidName + ", portalId=" + portalId + ", userDomain=" + userDomain + "}";
    }
}
