/*
 * Catalog of error codes, each tying a number to a Log4j level. The first four reuse HTTP status
 * numbers, and the rest are grouped in hundreds by area, e.g. 1001–1002 for AP header checks and
 * 1101–1105 for BRAS.
 */
package org.cyberix.portal.exception;

import org.apache.logging.log4j.Level;

public enum ErrorCode {
    BAD_REQUEST(400, Level.ERROR),
    FORBIDDEN(403, Level.ERROR),
    NOT_FOUND(404, Level.ERROR),
    INTERNAL_SERVER_ERROR(500, Level.ERROR),

    AP_HEADER_MISSING(1001, Level.ERROR),
    AP_INCORRECT_SECRET(1002, Level.ERROR),

    BRAS_DISABLED(1101, Level.ERROR),
    /**
     * Only this constant, PORTAL_NOT_FOUND and LANGUAGE_NOT_SELECTED carry WARN; every other
     * constant is ERROR.
     */
    BRAS_PARAM_MISSING(1102, Level.WARN),
    BRAS_DISCONNECT_FAILED(1103, Level.ERROR),
    BRAS_ACCEPT_ERROR(1104, Level.ERROR),
    BRAS_REJECT_ERROR(1105, Level.ERROR),

    PORTAL_NOT_FOUND(1201, Level.WARN),

    NO_AVAILABLE_TARIFFS(1301, Level.ERROR),
    LANGUAGE_NOT_SELECTED(1401, Level.WARN),
    ADVERT_DISABLED(1501, Level.ERROR),
    ADVERT_HANDLER_MISSING(1502, Level.ERROR),
    NGW_NOT_AVAILABLE(1601, Level.ERROR),
    NO_AUTH_METHODS_AVAILABLE(1701, Level.ERROR),
    ESIA_SIGNATURE_ERROR(1801, Level.ERROR),
    ESIA_REQUEST_FAILED(1802, Level.ERROR),
    SSID_CHECK_FAILED(1901, Level.ERROR),
    REGISTRATION_ERROR(2001, Level.ERROR),
    AUTHENTICATION_ERROR(2002, Level.ERROR),
    SEND_ERROR(2003, Level.ERROR),
    L2_SUBNET_NOT_FOUND(2101, Level.ERROR),
    SATS_REQUEST_FAILED(2201, Level.ERROR),
    TARIFF_PRICE_NOT_SET(2301, Level.ERROR),

    UUID_REQUEST_PARAMETER_NOT_FOUND(2401,Level.ERROR),
    CISCO_REQUEST_PARAMETER_NOT_FOUND(2402, Level.ERROR),
    FAILED_TO_GET_PORTAL_PARAMETERS_BY_UUID(2403,Level.ERROR),
    CISCO_PORTAL_SSID_MISCONFIGURED(2404,Level.ERROR),
    CISCO_PORTAL_SESSION_MISSING(2405, Level.ERROR),

    TED_RESPONSE_ERROR(2501,Level.ERROR);

    /**
     * The numbers are distinct across the listed constants, so a code in a log points to one
     * constant, but nothing beyond the list itself keeps them unique.
     */
    private final int code;
    private final Level level;

    ErrorCode(int code, Level level) {
        this.code = code;
        this.level = level;
    }

    public int getCode() {
        return code;
    }

    public Level getLevel() {
        return level;
    }

    @Override
    public String toString() {
        // Yields e.g. code 1002:AP_INCORRECT_SECRET, joining the number with the constant name.
        return "code " +code +":"+this.name();
    }
}
