/*
 * Maps Sber ID error strings to constants, with UNKNOWN for anything not recognised.
 */
package org.cyberix.portal.auth.sberid;

import java.util.EnumSet;

public enum SberIdAuthError {
    NVALID_REQUEST("invalid_request"),
    INVALID_CLIENT("invalid_client"),
    INVALID_GRANT("invalid_grant"),
    UNSUPPORTED_GRANT_TYPE("unsupported_grant_type"),
    INTERNAL_ERROR("internal_error"),
    UNKNOWN("unknown")
    ;

    private final String errorString;

    private static final EnumSet<SberIdAuthError> ALL_ERRORS = EnumSet.allOf(SberIdAuthError.class);

    SberIdAuthError(String errorString) {
        this.errorString = errorString;
    }

    public String getErrorString() {
        return errorString;
    }

    /**
     * Linear scan by exact, case-sensitive match; null or unmatched input gives UNKNOWN, so
     * "Invalid_Grant" returns UNKNOWN.
     */
    public static SberIdAuthError findByErrorString(String errorValue) {
        return ALL_ERRORS.stream()
                .filter(sberIdAuthError -> sberIdAuthError.errorString.equals(errorValue))
                .findFirst()
                .orElse(UNKNOWN);
    }
}
