/*
 * Holds shared constants for the card payment gateway: the time allowed for payment, the request
 * parameter name strings and two REST endpoint paths. All of them are static and final, and the
 * class cannot be instantiated, so every value here is fixed at compile time.
 */
package org.cyberix.portal.payments.sberbank;

import java.time.Duration;

public final class SberbankConstants {

    /**
     * Продолжительноть времени, в течение которого клиент
     * имеет возможность произвести оплату, после того как
     * появилась информация о платеже.
     */
    public static final Duration PAYMENT_EXPIRATION_DURATION = Duration.ofHours(24);

    public static final String PARAM_USERNAME = "userName";
    public static final String PARAM_PASSWORD = "password";
    public static final String MOBILE = "MOBILE";
    public static final String DESKTOP = "DESKTOP";
    public static final String ORDER_NUMBER = "orderNumber";
    public static final String AMOUNT = "amount";
    public static final String RETURN_URL = "returnUrl";
    public static final String FAIL_URL = "failUrl";
    public static final String ORDER_ID = "orderId";
    public static final String LANGUAGE = "language";
    public static final String PAGE_VIEW = "pageView";
    public static final String SESSION_TIMEOUT_SECS = "sessionTimeoutSecs";

    public static final String REGISTER_REQUEST_PATH = "/payment/rest/register.do";
    public static final String GET_ORDER_STATUS_EXTENDED_PATH = "/payment/rest/getOrderStatusExtended.do";

    /**
     * The private constructor keeps this a holder of constants only.
     */
    private SberbankConstants() {
    }
}
