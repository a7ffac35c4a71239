/*
 * Holds the redirect target and switch URL of a Cisco router login, plus an integer status code.
 * The public constants give the code values, with -1 meaning no error. equals and hashCode use all
 * three fields, and all three have setters, so changing one alters the hash of an object already
 * stored in a hash-based collection.
 */
package org.cyberix.portal.object;

import java.util.Objects;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.portal.app.Router;

public final class CiscoSession extends RouterSessionImpl {
    public static final int DEFAULT_NO_ERROR_CODE = -1;
    public static final int LOGGED_IN_ERROR_CODE = 1;
    public static final int NOT_CONFIGURED_ERROR_CODE = 2;
    public static final int CANNOT_USE_LOGIN_ERROR_CODE = 3;
    public static final int ACCOUNT_EXCLUDED_ERROR_CODE = 4;
    public static final int INCORRECT_LOGIN_ERROR_CODE = 5;

    private String redirect;
    private String switchUrl;
    private int statusCode;

    /**
     * Starts with DEFAULT_NO_ERROR_CODE. The three-argument constructor takes the code explicitly.
     */
    public CiscoSession(@Nonnull String redirect, @Nonnull String switchUrl) {
        this.redirect = redirect;
        this.switchUrl = switchUrl;
        this.statusCode = DEFAULT_NO_ERROR_CODE;
    }

    public CiscoSession(String redirect, String switchUrl, int statusCode) {
        this.redirect = redirect;
        this.switchUrl = switchUrl;
        this.statusCode = statusCode;
    }

    public String getRedirect() {
        return redirect;
    }

    public void setRedirect(String redirect) {
        this.redirect = redirect;
    }

    public String getSwitchUrl() {
        return switchUrl;
    }

    public void setSwitchUrl(String switchUrl) {
        this.switchUrl = switchUrl;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * Applies only strings made of digits. Null, empty, signed ("-1") or padded values are ignored
     * and the old code stays. A digit string above Integer.MAX_VALUE, such as "9999999999", passes
     * the check, and parseInt then throws NumberFormatException.
     */
    public void setStatusCode(String statusCode) {
        if (StringUtils.isNumeric(statusCode)) {
            this.statusCode = Integer.parseInt(statusCode);
        }
    }

    @Override
    public Router getRouter() {
        return Router.CISCO;
    }

    @Override
    public String toString() {
        return "CiscoSession{" +
                "redirect='" + redirect + '\'' +
                ", switchUrl='" + switchUrl + '\'' +
                ", statusCode=" + statusCode +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing exact classes keeps equals symmetric. The class is final anyway.
        if (o == null || getClass() != o.getClass()) return false;
        CiscoSession that = (CiscoSession) o;
        return statusCode == that.statusCode && Objects.equals(redirect, that.redirect) && Objects.equals(switchUrl, that.switchUrl);
    }

    @Override
    public int hashCode() {
        return Objects.hash(redirect, switchUrl, statusCode);
    }
}
