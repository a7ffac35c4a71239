package org.cyberix.radius.nbi.object.response.ssidlink.xsd;

/**
 * Stand-in for the maker's RADIUS NBI client library (module stubs): the SSID, domains and portal
 * that an external (WLC) SSID identifier stands for.
 */
public class NbiVendorSsidLinkParams {

    private final String ssidName;
    private final String serviceDomain;
    private final String geoDomain;
    private final String portalName;

    public NbiVendorSsidLinkParams(String ssidName, String serviceDomain, String geoDomain, String portalName) {
        this.ssidName = ssidName;
        this.serviceDomain = serviceDomain;
        this.geoDomain = geoDomain;
        this.portalName = portalName;
    }

    public String getSsidName() {
        return ssidName;
    }

    public String getServiceDomain() {
        return serviceDomain;
    }

    public String getGeoDomain() {
        return geoDomain;
    }

    public String getPortalName() {
        return portalName;
    }
}
