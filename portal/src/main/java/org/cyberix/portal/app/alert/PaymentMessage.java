/*
 * Each constant carries a fixed numeric id and a readable text, exposed through getId and getText.
 */
package org.cyberix.portal.app.alert;

/**
 * Messages for SNMP listener about payments system settings problems.
 */
public enum PaymentMessage {
    PAID_TARIFF_PAYMENT_SERVICE_IS_NOT_CONFIGURED_IN_THE_ADMIN(
        1,
        "The tariff is paid. Payment service is not configured in constructor of portals."
    ),
    PAYMENT_INCORRECT_CONFIGURATION(
        3,
        "Payment Service is not configured properly or properties are considered incorrectly."
    ),
    CALCULATED_HASH_DOES_NOT_MATCH_OBTAINED(
        4,
        "The calculated hash does not match obtained. Check in constructor of portals if the correct ShopPassword."
    ),
    TRANSACTION_SHOPID_DOES_NOT_MATCH_CONFIGURED(
        5,
        "Transaction ShopId does not match configured"
    ),
    COULD_NOT_INITIALIZE_PAYMENTS_BACKUP_MANAGER(
        6,
        "Could not initialize payments` backup manager."
    ),
    TARIFFS_ARE_NOT_AVAILABLE(
        7,
        "Tariffs are not available for user. Enable tariff plans in portal settings in constructor of portals."
    );

    /**
     * Ids are given explicitly rather than taken from ordinal(), so reordering or inserting
     * constants does not change them; the values are not contiguous.
     */
    private final int id;
    /**
     * These texts hold no format placeholders, so they read the same whether or not they are
     * passed through String.format.
     */
    private final String text;

    PaymentMessage(int id, String text) {
        this.id = id;
        this.text = text;
    }

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }
}
