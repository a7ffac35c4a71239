/*
 * Carries the result of one authentication step: status, password, verification way, outgoing SMS
 * id and info. Most setters return this for chaining, but setInfo returns void and so ends a
 * chain. toString leaves out the password.
 */
package org.cyberix.portal.object;

import org.jetbrains.annotations.Nullable;

public final class AuthData {
    /**
     * Boxed so that null can mean "no status set", separate from true and false.
     */
    private Boolean status;
    private String password;
    private VerificationWay verificationWay;
    /**
     * Stays 0 unless setOutgoingSmsId is called.
     */
    private int outgoingSmsId;
    private String info;

    public AuthData() {}

    public AuthData(String password) {
        this.password = password;
    }

    public AuthData(String password, VerificationWay verifWay) {
        this.password = password;
        this.verificationWay = verifWay;
    }

    public AuthData setStatus(Boolean status) {
        this.status = status;
        return this;
    }

    public AuthData setPassword(String password) {
        this.password = password;
        return this;
    }

    public AuthData setVerificationWay(VerificationWay verificationWay) {
        this.verificationWay = verificationWay;
        return this;
    }

    public AuthData setOutgoingSmsId(int outgoingSmsId) {
        this.outgoingSmsId = outgoingSmsId;
        return this;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    @Nullable
    public Boolean getStatus() {
        return status;
    }

    public String getPassword() { return password; }

    public VerificationWay getVerificationWay() {
        return verificationWay;
    }

    public int getOutgoingSmsId() {
        return outgoingSmsId;
    }

    public String getInfo() {
        return info;
    }

    @Override
    public String toString() {
        return "AuthData{" +
                "status=" + status +
                ", verificationWay=" + verificationWay +
                ", outgoingSmsId=" + outgoingSmsId +
                ", info='" + info + '\'' +
                '}';
    }
}
