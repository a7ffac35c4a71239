/*
 * Lists the SATS authentication types with their numeric wire codes and whether each involves a
 * number, and converts them to and from integer codes and the portal's VerificationWay values.
 */
package org.cyberix.portal.auth.sats;

import java.util.HashMap;
import java.util.Map;

import org.cyberix.portal.core.util.EnumUtils;
import org.cyberix.portal.object.VerificationWay;

/**
 * Коды возможных вариантов аутентификации в системе
 */

public enum SatsCode {

    UNDEFINED(0, false),
    OUTBOUND_SMS(1, true),
    VOUCHER(2, false),
    ESIA(5, false),
    INBOUND_SMS(14, true),
    CALL(15, true),
    FAN_ID(16, true),
    MOBILE_ID(17, true),

    ;

    /**
     * Lookup table by numeric code, used by fromInteger.
     */
    public static final Map<Integer, SatsCode> ALL = EnumUtils.collectToMap(values(), SatsCode::getCode);

    /**
     * UNDEFINED has no entry, and VOUCHER maps to VerificationWay.SATS rather than to a value of
     * the same name.
     */
    private static final Map<SatsCode, VerificationWay> SATS_TO_VERIFICATION_WAY = new HashMap<>();
    static {
        SATS_TO_VERIFICATION_WAY.put(OUTBOUND_SMS, VerificationWay.OUTBOUND_SMS);
        SATS_TO_VERIFICATION_WAY.put(VOUCHER, VerificationWay.SATS);
        SATS_TO_VERIFICATION_WAY.put(ESIA, VerificationWay.ESIA);
        SATS_TO_VERIFICATION_WAY.put(INBOUND_SMS, VerificationWay.INBOUND_SMS);
        SATS_TO_VERIFICATION_WAY.put(CALL, VerificationWay.INBOUND_CALL);
        SATS_TO_VERIFICATION_WAY.put(FAN_ID, VerificationWay.FAN_ID);
        SATS_TO_VERIFICATION_WAY.put(MOBILE_ID, VerificationWay.MOBILE_ID);
    }

    private final Integer code;
    /**
     * True for OUTBOUND_SMS, INBOUND_SMS, CALL, FAN_ID and MOBILE_ID, and false for the other
     * three.
     */
    private final boolean hasNumber;

    SatsCode(Integer code, boolean hasNumber) {
        this.code = code;
        this.hasNumber = hasNumber;
    }

    public Integer getCode() {
        return code;
    }

    public boolean isHasNumber() {
        return hasNumber;
    }

    /**
     * Throws for a code with no constant, for example 3 or 4.
     */
    public static SatsCode fromInteger(Integer code){
        SatsCode satsCode = ALL.get(code);
        if (satsCode == null) {
            throw new IllegalArgumentException("Unknown code " + code);
        }
        return satsCode;
    }

    /**
     * Linear search over the seven mappings; any VerificationWay without a mapping, null included,
     * falls back to OUTBOUND_SMS.
     */
    public static SatsCode fromVerificationWay(VerificationWay verificationWay) {
        for (Map.Entry<SatsCode, VerificationWay> entry : SATS_TO_VERIFICATION_WAY.entrySet()) {
            if (entry.getValue() == verificationWay) {
                return entry.getKey();
            }
        }
        return OUTBOUND_SMS;
    }
}
