package org.cyberix.softwlc.pcrf.client.errors;

import java.util.Arrays;

import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode;

/**
 * Stand-in for the maker's PCRF client library (module stubs): maps a reply code to its
 * PcrfErrorCode.
 */
public final class PcrfErrorCodeConstructor {

    private PcrfErrorCodeConstructor() {
    }

    /** The code's constant, or null for a code the PCRF does not define. */
    public static PcrfErrorCode construct(Integer code) {
        return code == null ? null : Arrays.stream(PcrfErrorCode.values())
                .filter(errorCode -> errorCode.getCode() == code)
                .findFirst()
                .orElse(null);
    }
}
