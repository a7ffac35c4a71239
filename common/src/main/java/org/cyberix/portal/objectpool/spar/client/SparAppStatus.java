/*
 * Maps the boolean check result to a status: true gives AUTHORIZED, and false gives UNKNOWN.
 */
package org.cyberix.portal.objectpool.spar.client;

import java.util.Arrays;

public enum SparAppStatus {

    UNKNOWN(false),
    AUTHORIZED(true);

    private final boolean result;

    SparAppStatus(boolean result) {
        this.result = result;
    }

    public boolean getResult() {
        return result;
    }

    public static SparAppStatus getByResult(boolean result) {
        // Picks the first constant in declaration order whose result equals the argument.
        return Arrays.stream(values())
                .filter(sparAppStatus -> sparAppStatus.result == result)
                .findFirst()
                .orElse(UNKNOWN);
    }
}
