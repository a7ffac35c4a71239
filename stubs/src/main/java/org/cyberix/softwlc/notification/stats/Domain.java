package org.cyberix.softwlc.notification.stats;

/**
 * Stand-in for the maker's notification gateway (NGW) client library (module stubs): a domain
 * ("city.region.root") a request is counted under.
 */
public final class Domain {

    private final String domain;

    private Domain(String domain) {
        this.domain = domain;
    }

    public static Domain fromDomainString(String domain) {
        return new Domain(domain);
    }

    @Override
    public String toString() {
        return domain;
    }
}
