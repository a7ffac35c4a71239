package org.cyberix.portal.app;

/**
 * Cache names.
 */
public final class EPCache {

    /**
     * The constructor throws so the class cannot be instantiated, even by reflection; it only
     * holds cache name strings.
     */
    private EPCache() { throw new UnsupportedOperationException(); }

    /**
     * Authorized users cache.
     */
    public static final String AUTH_CACHE = "authCache";

    /**
     * Charged users cache.
     */
    public static final String CHARGE_CACHE = "chargeCache";

    /**
     * BRAS sessions cache.
     */
    public static final String BRAS_SESSIONS_CACHE = "brasSessionsCache";

    /**
     * BRAS sessions status cache.
     */
    public static final String BRAS_SESSION_STATUS_CACHE = "brasSessionStatusCache";

    /**
     * Кэш входящих событий
     */
    public static final String INCOMING_EVENTS_CACHE = "incomingEventsCache";

    /**
     * Кэш исходящих sms сообщений
     */
    public static final String OUTGOING_SMS_CACHE = "outgoingSmsCache";

    /**
     * Login attempts cache.
     */
    public static final String MAC_ATTEMPTS_CACHE = "attemptsCache";

    /**
     * SSID cache.
     */
    public static final String SSID_CACHE = "ssidCache";


    /**
     * Кэш тарифов
     */
    public static final String TARIFFS_CACHE = "tariffsCache";

    /**
     * Кэш таймзоны по домену
     */
    public static final String DOMAIN_TIMEZONE_CACHE = "domainTimezoneCache";

    /**
     * Кэш ACL
     */
    public static final String ACCESS_LISTS_CACHE = "accessListsCache";

    /**
     * Кэш для хранения связки request_sats_id - user_mac
     */
    public static final String SATS_MAC_CACHE = "satsMacCache";

    /**
     * Данные о пользователе с Mercury
     */
    public static final String MERCURY_USER_CACHE = "mercuryUserCache";

    /**
     * Данные о пользователе с PCRF
     */
    public static final String PCRF_USER_CACHE = "pcrfUserCache";
    /**
     * Данные об идентифицированных пользователях
     */
    public static final String PRE_AUTH_CACHE = "preAuthCache";

    /**
     * Параметры внутренней переадресации
     */
    public static final String INTERNAL_REDIRECT_CACHE = "internalRedirectCache";

    /**
     * Кэш статусов для Mobile ID api
     */

    public static final String MOBILE_ID_MAC_STATUS_CACHE = "mobileIdAuthReqIdStatusCache";

    /**
     * Кэш для сопоставления мак адреса и устройства Mobile ID
     */

    public static final String MOBILE_ID_MAC_DEVICE_CACHE = "mobileIdMacDeviceCache";

    /**
     * Keep every value here distinct from the others, or two constants will name the same cache.
     * The constant name and its string differ in wording; only the string is the cache name.
     */
    public static final String MOBILE_ID_MAC_AUTH_REQ_ID_CACHE = "mobileIdAuthReqIdCache";

    public static final String SSID_PARAMETERS_BY_UUID_CACHE = "ssidParametersByUUIDCache";

    /**
     * The key for this cache is given by the name only.
     */
    public static final String RTK_NOT_PAYED_USERS_BY_SRC_PAY_ID_CACHE = "rtkNotPayedUsersBySrcPayIdCache";

    public static final String RTK_CONFIRMED_PAY_STATUS_BY_SRC_PAY_ID_CACHE = "rtkConfirmedPayStatusBySrcPayIdCache";
}
