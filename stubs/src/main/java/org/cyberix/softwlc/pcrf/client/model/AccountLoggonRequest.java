package org.cyberix.softwlc.pcrf.client.model;

/**
 * Stand-in for the maker's PCRF client library (module stubs): logs a subscriber on in a BRAS
 * session.
 */
public class AccountLoggonRequest {

    private String session;
    private String userName;
    private String userPassword;
    private String domain;
    private String vrf;
    private String nasIp;

    public AccountLoggonRequest session(String session) {
        this.session = session;
        return this;
    }

    public AccountLoggonRequest userName(String userName) {
        this.userName = userName;
        return this;
    }

    public AccountLoggonRequest userPassword(String userPassword) {
        this.userPassword = userPassword;
        return this;
    }

    public AccountLoggonRequest domain(String domain) {
        this.domain = domain;
        return this;
    }

    public AccountLoggonRequest vrf(String vrf) {
        this.vrf = vrf;
        return this;
    }

    public AccountLoggonRequest nasIp(String nasIp) {
        this.nasIp = nasIp;
        return this;
    }

    public String getSession() {
        return session;
    }

    public String getUserName() {
        return userName;
    }

    public String getDomain() {
        return domain;
    }

    public String getVrf() {
        return vrf;
    }

    public String getNasIp() {
        return nasIp;
    }

    @Override
    public String toString() {
        return "AccountLoggonRequest{session=" + session + ", userName=" + userName + ", userPassword=*****, domain="
                + domain + ", vrf=" + vrf + ", nasIp=" + nasIp + "}";
    }
}
