package org.cyberix.softwlc.notification;

import org.cyberix.softwlc.notification.stats.Domain;

/**
 * Stand-in for the maker's notification gateway (NGW) client library (module stubs): where a
 * request comes from (SSID, domain, portal and the domain of the access point), kept with it for
 * the statistics.
 */
public class ClientInfo {

    private String ssid;
    private Domain domain;
    private String portal;
    private Domain geoDomain;

    public ClientInfo setSsid(String ssid) {
        this.ssid = ssid;
        return this;
    }

    public ClientInfo setDomain(Domain domain) {
        this.domain = domain;
        return this;
    }

    public ClientInfo setPortal(String portal) {
        this.portal = portal;
        return this;
    }

    public ClientInfo setGeoDomain(Domain geoDomain) {
        this.geoDomain = geoDomain;
        return this;
    }

    @Override
    public String toString() {
        return "ssid=" + ssid + ", domain=" + domain + ", portal=" + portal + ", geoDomain=" + geoDomain;
    }
}
