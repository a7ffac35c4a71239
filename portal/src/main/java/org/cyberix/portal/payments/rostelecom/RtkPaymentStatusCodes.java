package org.cyberix.portal.payments.rostelecom;

import java.util.HashMap;
import java.util.Map;

import org.cyberix.portal.commons.Statuses;

/**
 * Typification of the list of possible statuses that can be returned by RTK
 *
 * <p>This enumeration also contains an indication of the interpretation of the payment status at the Cyberix portal side</p>
 */
public enum RtkPaymentStatusCodes {

    /**
     * Status indicates that RTK is waiting for payment acceptance from a third-party provider.
     * At the same time, there is also a waiting for payment at the Cyberix portal side
     */
    PAY_STATUS_ACCEPTING(102, Statuses.WAITING.getValue()),

    /**
     * indicates that RTK has received confirmation of successful
     * payment from the payment provider.
     * On the Cyberix portal side, a successful payment is processed with a success string
     */
    PAY_STATUS_ACCEPTED(2, Statuses.SUCCESS.getValue()),

    /**
     * indicates that RTK is waiting for rollback payment confirmation from the payment provider.
     * Cyberix portal also waits for the result of the payment
     */
    PAY_STATUS_ABANDONING(103, Statuses.WAITING.getValue()),

    /**
     * indicates that RTK has confirmed the rollback from the provider of payment transactions
     */
    PAY_STATUS_ABANDONED(3, Statuses.FAIL.getValue()),

    /**
     * Denial of payment
     */
    PAY_STATUS_DENIED(4, Statuses.FAIL.getValue()),

    /**
     * An undefined status
     */
    UNDEFINED_CODE(-1, Statuses.FAIL.getValue());

    /**
     * payment status code
     */
    private final int code;

    /**
     * string indicating the payment status for the Cyberix portal
     */
    private final String cyberixStatus;

    /**
     * Filled once from values() when the class loads. If two constants ever shared a code, the
     * later one would replace the earlier one.
     */
    private static final Map<Integer, RtkPaymentStatusCodes> BINDING_MAP = new HashMap<>();

    static {
        for (RtkPaymentStatusCodes status : RtkPaymentStatusCodes.values()) {
            BINDING_MAP.put(status.getCode(), status);
        }
    }

    RtkPaymentStatusCodes(int code, String cyberixStatus) {
        this.code = code;
        this.cyberixStatus = cyberixStatus;
    }

    public int getCode() {
        return code;
    }

    public String getCyberixStatus() {
        return cyberixStatus;
    }

    /**
     * Unlike the name-based Enum.valueOf(String), this looks up by numeric code. Any unknown code
     * maps to UNDEFINED_CODE and therefore to the fail status, just as -1 itself does.
     */
    public static RtkPaymentStatusCodes valueOf(int code) {
        if (BINDING_MAP.containsKey(code)) {
            return BINDING_MAP.get(code);
        }

        return UNDEFINED_CODE;
    }
}
