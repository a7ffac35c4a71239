package org.cyberix.softwlc.pcrf.client.model;

/**
 * Stand-in for the maker's PCRF client library (module stubs): registers a MAC address for a user
 * until it expires (ISO-8601 instant), with the open session timeout in seconds.
 */
public class MacRequest {

    private String mac;
    private String userName;
    private String userDomain;
    private String expires;
    private Integer openTimeout;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserDomain() {
        return userDomain;
    }

    public void setUserDomain(String userDomain) {
        this.userDomain = userDomain;
    }

    public String getExpires() {
        return expires;
    }

    public void setExpires(String expires) {
        this.expires = expires;
    }

    public Integer getOpenTimeout() {
        return openTimeout;
    }

    public void setOpenTimeout(Integer openTimeout) {
        this.openTimeout = openTimeout;
    }
}
