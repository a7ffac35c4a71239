package org.cyberix.softwlc.pcrf.common.pcrf;

/**
 * Stand-in for the maker's PCRF client library (module stubs): the result codes of the PCRF.
 */
public enum PcrfErrorCode {
    success(0),
    accountLoggonSuccess(1),
    alreadyAuthorized(2),
    sessionNewUser(10),
    sessionAuth(11),
    sessionQuotaTimeExpired(12),
    sessionQuotaVolumeExpired(13),
    sessionQuotaBothExpired(14),
    sessionWrongStatus(15),
    unknownCoaResponseStatus(16),
    authorizeInvalidPassword(20),
    authorizationSimultaneousLimitReached(21),
    authorizationSsidLocked(22),
    authorizationOpt82Require(23),
    authorizationLicenseLimitReached(24),
    subscriberSessionNotFound(30),
    macNotFound(31),
    subnetNotFound(32);

    private final int code;

    PcrfErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
