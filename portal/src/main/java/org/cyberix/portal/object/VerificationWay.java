/*
 * Enum that pairs each verification way with a numeric index and a hasNumber flag, and finds a way
 * by its index. The indices do not follow the declaration order: OUTBOUND_CALL has ordinal 1 but
 * index 7, so use getIndex, not ordinal.
 */
package org.cyberix.portal.object;

public enum VerificationWay {

    OUTBOUND_SMS(0, true),
    OUTBOUND_CALL(7,true),
    INBOUND_SMS(1, true),
    INBOUND_CALL(2, true),
    OUTBOUND_EMAIL(12,true),
    ESIA(3, false),
    FAN_ID(5, true),
    SATS(6, false),
    DEMO(4, true),
    PMS(8, false),
    MOBILE_ID(9, true),
    PASSWORD(10, false),
    ALFA_ID(11, false),
    SBER_ID(13, false);

    private final int index;
    private final boolean hasNumber;

    VerificationWay(int index, boolean hasNumber) {
        this.index = index;
        this.hasNumber = hasNumber;
    }

    public int getIndex() {
        return index;
    }

    public boolean isHasNumber() {
        return hasNumber;
    }

    public String getIndexString() {
        return String.valueOf(index);
    }

    /**
     * Linear scan of all constants by index.
     */
    public static VerificationWay getByValue(int index) {
        for (VerificationWay way : values()) {
            if (way.getIndex() == index) {
                return way;
            }
        }

        // Any unmatched index, for example 14 or -1, falls back to OUTBOUND_SMS rather than null.
        return OUTBOUND_SMS;
    }

}
