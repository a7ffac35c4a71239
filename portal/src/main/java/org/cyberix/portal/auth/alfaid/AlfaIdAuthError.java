/*
 * Maps the error codes returned by the identity service, as strings, to enum constants that each
 * keep their own code string, and keeps the full set in ALL_ERRORS for reverse lookup.
 */
package org.cyberix.portal.auth.alfaid;

import java.util.EnumSet;

public enum AlfaIdAuthError {
    INVALID_REQUEST("invalid_request"),
    INVALID_CLIENT("invalid_client"),
    INVALID_GRANT("invalid_grant"),
    UNSUPPORTED_GRANT_TYPE("unsupported_grant_type"),
    INTERNAL_ERROR("internal_error"),
    UNKNOWN("unknown");

    private final String errorString;
    private static final EnumSet<AlfaIdAuthError> ALL_ERRORS;

    static {
        ALL_ERRORS = EnumSet.allOf(AlfaIdAuthError.class);
    }

    AlfaIdAuthError(String errorString) {
        this.errorString = errorString;
    }

    public String getErrorString() {
        return errorString;
    }

    /**
     * Linear scan by exact, case-sensitive match: "invalid_grant" gives INVALID_GRANT, while
     * "Invalid_Grant", an unlisted code or null gives UNKNOWN.
     */
    public static AlfaIdAuthError findByErrorString(String errorValue) {
        return ALL_ERRORS.stream().filter(alfaIdAuthError -> alfaIdAuthError.errorString.equals(errorValue))
                .findFirst()
                .orElse(UNKNOWN);
    }
}
