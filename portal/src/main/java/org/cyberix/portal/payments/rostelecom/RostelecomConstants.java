/*
 * String constants for Rostelecom payments: the ruble currency code, the timestamp pattern, the
 * return path and the request and response field names. Keeping them in one place lets every
 * caller share the same spelling.
 */
package org.cyberix.portal.payments.rostelecom;

import java.time.format.DateTimeFormatter;

public final class RostelecomConstants {
    private RostelecomConstants() {}

    public static final String CURRENCY_RUB = "RUB";


    /**
     * The SSS field gives milliseconds, and XXX writes the zone offset as +03:00, or Z for UTC.
     */
    public static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

    public static final String RTK_RETURN_PATH = "/rtk-return";

    /**
     * Field names used as keys in payment messages. GET_PAYMENT_STATUS_ENDPOINT is a path, not a
     * field name.
     */
    public static final String SRC_SYSTEM_ID = "srcSystemId";
    public static final String SRC_PAY_ID = "srcPayId";
    public static final String CURRENCY = "currency";
    public static final String ITEMS = "items";
    public static final String SVC_TYPE_ID = "svcTypeId";
    public static final String SVC_NUM = "svcNum";
    public static final String AMOUNT = "amount";
    public static final String SRC_TIME = "srcTime";
    public static final String URL_RETURN = "urlReturn";
    public static final String GET_PAYMENT_STATUS_ENDPOINT = "/getPaymentStatus";
    public static final String PAY_STATUS = "payStatus";
}
