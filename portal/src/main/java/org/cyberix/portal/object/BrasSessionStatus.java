/*
 * Lists the session states the portal tells apart, each paired with one PCRF error code, and turns
 * a code back into its state.
 */
package org.cyberix.portal.object;

import java.io.Serializable;

import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode;
import org.jetbrains.annotations.NotNull;

public enum BrasSessionStatus implements Serializable {

    NOT_AUTH(PcrfErrorCode.sessionNewUser),
    AUTH(PcrfErrorCode.sessionAuth),
    BOTH_QUOTA_EXCEEDED(PcrfErrorCode.sessionQuotaBothExpired),
    TIME_EXCEEDED(PcrfErrorCode.sessionQuotaTimeExpired),
    VOLUME_EXCEEDED(PcrfErrorCode.sessionQuotaVolumeExpired),
    UNKNOWN(PcrfErrorCode.unknownCoaResponseStatus),
    WRONG_SESSION(PcrfErrorCode.sessionWrongStatus);

    private final PcrfErrorCode sessionStatusCode;

    BrasSessionStatus(PcrfErrorCode sessionStatusCode) {
        this.sessionStatusCode = sessionStatusCode;
    }

    @NotNull
    public static BrasSessionStatus from(@NotNull PcrfErrorCode code) {
        // Scans constants in declaration order for one whose code is the same reference (==) as
        // the argument; unmatched codes fall back to UNKNOWN.
        for (final BrasSessionStatus sessionStatus : values()) {
            if (sessionStatus.sessionStatusCode == code) {
                return sessionStatus;
            }
        }
        return UNKNOWN;
    }
}
