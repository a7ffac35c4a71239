package org.cyberix.portal.app;

/**
 * Portal constants.
 */
public final class EPCons {

    /**
     * Throws so the constants holder cannot be instantiated, even by reflection.
     */
    private EPCons() {
        throw new UnsupportedOperationException();
    }

    /**
     * Number regular expression.
     */
    public static final String REGEX_NUMBER = "\\d+";

    public static final String CONTEXT_PATH = "/cyberix_portal";

    /**
     * Allows word characters, space, dot and hyphen, 1 to 64 of them. For example "Guest Net-2.4"
     * (13 characters) matches, while an empty string, "a/b" or a 65-character name does not.
     * Java's \w covers only [a-zA-Z0-9_] without UNICODE_CHARACTER_CLASS, so Cyrillic letters
     * fail. The pattern has no anchors, so a whole-name check needs matches() rather than find().
     */
    public static final String REGEX_RADIUS_NAME = "[\\w \\.-]{1,64}";

    public static final String NOTIFICATION_GATEWAY = "CyberixNotificationGateway";

    /**
     * Ref attribute.
     */
    public static final String PROP_REF = "ref";

    /**
     * Hint attribute in HTTP request.
     */
    public static final String PROP_HINT = "hint";

    /**
     * Type attribute in HTTP request.
     */
    public static final String PROP_TYPE = "type";

    /**
     * Action attribute in HTTP request.
     */
    public static final String PROP_ACTION = "action";

    /**
     * Identity attribute in HTTP request.
     */
    public static final String PROP_IDENTITY = "identity";

    /**
     * Error message attribute.
     */
    public static final String PROP_ERROR_MESSAGE = "errorMessage";

    /**
     * Sending result attribute in HTTP request.
     */
    public static final String PROP_SENDING_RESULT = "sendingResult";

    /**
     * Sending result state attribute in HTTP request (one of {@link
     * #TRUE} or {@link #FALSE} constants) .
     */
    public static final String PROP_SENDING_RESULT_STATE =
            "sendingResultState";

    /**
     * Attribute hiding statistics table after authentication error.
     */
    public static final String PROP_HIDE = "hideAfterError";

    /**
     * URL редиректа
     */
    public static final String PROP_REDIRECT_URL = "redirectUrl";

    /**
     * String, used as true in HTTP request attributes.
     */
    public static final String TRUE = "true";

    /**
     * String, used as false in HTTP request attributes.
     */
    public static final String FALSE = "false";

    /**
     * Tariff price attribute.
     */
    public static final String PRT_CYBERIX_TARIFF_PRICE = "Cyberix-Tariff-Price";

    /**
     * User state attribute.
     */
    public static final String RAD_CYBERIX_USER_STATE = "Cyberix-User-State";
    /**
     * State begin date attribute.
     */
    public static final String RAD_CYBERIX_STATE_BEGIN_DATE =
            "Cyberix-State-Begin-Date";

    /**
     * User create date.
     */
    public static final String RAD_CYBERIX_USER_CREATE_DATE =
            "Cyberix-User-Create-Date";
    /**
     * Tariff supply through portal only attribute.
     */
    public static final String PRT_CYBERIX_TARIFF_PORTAL_ONLY =
            "Cyberix-Tariff-Portal-Only";
    /**
     * Cyberix tariff BRAS attribute.
     */
    public static final String PRT_CYBERIX_TARIFF_BRAS = "Cyberix-Tariff-Bras";

    /**
     * State count
     */
    public static final String STATE_COUNT = "State-Count";

    /**
     * Operator family
     */
    public static final String RAD_OPERATOR_FAMILY = "Operator-Family";

    /**
     * Operator name
     */
    public static final String RAD_OPERATOR_NAME = "Operator-Name";

    /**
     * Operator email
     */
    public static final String RAD_OPERATOR_EMAIL = "Operator-Email";

    /**
     * Operator phone
     */
    public static final String RAD_OPERATOR_PHONE = "Operator-Phone";

    /**
     * Advertising permitted attribute.
     */
    public static final String RAD_CYBERIX_ADVERTISING_PERMITTED =
            "Advertising-Permitted";

    /**
     * Confirmed age attribute.
     */
    public static final String RAD_CYBERIX_CONFIRMED_AGE = "Confirmed-Age";

    /**
     * Hotspot inactive attribute
     */
    public static final String RAD_CYBERIX_HOTSPOT_INACTIVE =
            "Cyberix-Hotspot-Inactive";

    /**
     * Точка доступа не оплачена
     */
    public static final String RAD_CYBERIX_HOTSPOT_NOT_PAYED =
            "Cyberix-Hotspot-Not-Payed";

    /**
     * Домен точки доступа.
     */
    public static final String RAD_CYBERIX_AP_DOMAIN = "Cyberix-AP-Domain";

    /**
     * ОС устройства пользователя.
     */
    public static final String USER_DEV_OS = "Cyberix-User-Dev-Os";

    /**
     * Тип устройства пользователя.
     */
    public static final String USER_DEV_TYPE = "Cyberix-User-Dev-Type";

    /**
     * Браузер пользователя.
     */
    public static final String USER_DEV_BROWSER = "Cyberix-User-Dev-Browser";

    /**
     * Производитель устройства пользователя.
     */
    public static final String USER_DEV_VENDOR = "Cyberix-User-Dev-Vendor";

    /**
     * Локаль пользователя
     */
    public static final String USER_PORTAL_LANG = "Cyberix-User-Portal-Lang";

    /**
     * Метод авторизации пользователя
     */
    public static final String RAD_USER_AUTH_TYPE = "Cyberix-User-Auth-Type";


    //categories

    /**
     * категория тарифа BRAS
     */
    public static final String CATEGORY_BRAS = "bras";

    /**
     * категория тарифа VOUCHER BRAS
     */
    public static final String CATEGORY_VOUCHER_BRAS = "voucher_bras";

    //интерпретировать как отсутствие значения
    public static final String TARIFF_PAR_VALUE_UNKNOWN = "Unknown";

    //Operators
    public static final String OP_SET = "=";

    /**
     * Several operators share a leading character: "=" with "==" and "=~", ">" with ">=", "<" with
     * "<=", "!" with "!=" and "!~". Code that matches by prefix must test the two-character forms
     * before the one-character ones. Otherwise ">=" would read as ">" followed by "=".
     */
    public static final String OP_REPLACE = ":=";

    public static final String OP_ADD = "+=";

    public static final String OP_EQ = "==";

    public static final String OP_NE = "!=";

    public static final String OP_GT = ">";

    public static final String OP_GE = ">=";

    public static final String OP_LT = "<";

    public static final String OP_LE = "<=";

    /**
     * These two are the regular-expression match and non-match forms. The right-hand side is a
     * pattern, not a literal value.
     */
    public static final String OP_EQ_RE = "=~";

    public static final String OP_NE_RE = "!~";

    /**
     * Код ошибки NBI
     */
    public static final int NBI_CODE_SUCCESS = 0;
    /**
     * Код ошибки NBI
     */
    public static final int NBI_CODE_NO_SUCH_SSID = 16;

    /**
     * Код ошибки NBI
     */
    public static final int VENDOR_SSID_LINK_NOT_EXISTS = 546;
    /**
     * Состояние пользователя: истёк
     */
    public static final int CYBERIX_USER_STATE_EXPIRED = 0;

    /**
     * Префикс атрибутов при записи их в поток ответа
     */
    public static final String X_CYBERIX_CP_PREFIX = "X-Cyberix-CP-";

    /**
     * Other attribute names here also begin with this prefix, for example
     * "Cyberix-State-Begin-Date". A startsWith test on it therefore matches that attribute as well.
     */
    public static final String CYBERIX_STATE_PREFIX = "Cyberix-State-";

    /**
     * Атрибут для записи логина в поток ответа
     */
    public static final String X_CYBERIX_CP_USERNAME = "X-Cyberix-CP-Username";

    /**
     * Access points proxy port
     */
    public static final int AP_PROXY_PORT = 8888;

    /**
     * Syslog error severity
     */
    public static final int LOG_SEVERITY_ERROR = 2;

    /**
     * Syslog fatal severity
     */
    public static final int LOG_SEVERITY_FATAL = 3;
    /**
     * space
     */
    public static final String SPACE= " ";

    /**
     * Файл со списком OUI мак адресов
     */
    public static final String OUI_PATH = "/usr/share/oui-base/oui-small.txt";

    //internal redirection
    /**
     * Track bottom-banner redirection
     */
    public static final String REDIRECT_BOTTOM_BANNER = "bottom_banner";

    /**
     * Track promo-banner redirection
     */
    public static final String REDIRECT_PROMO_BANNER = "promo_banner";


    /**
     * scope key for sessionId value
     */
    public static final String REDIRECT_SESSION_ID = "sessionId";

    /**
     * Авторизационный логгер
     */
    public static final String AUTH_LOGGER = "AuthLogger";

    /**
     * These are attribute key names, not login or password values.
     */
    public static final String PMS_LOGIN ="pmsLogin";
    public static final String PMS_PASSWORD ="pmsPassword";

    /**
     * The string form of zero, for comparing text values. "00" or " 0" are not equal to it.
     */
    public static final String ZERO = "0";

    //user categories
    /**
     * Пользователь внешней ИС
     */
    public static final String USER_CATEGORY_PMS = "pms";

    /**
     * Статус авторизации Mobile ID
     */
    public static final String MOBILE_ID_AUTH_STATUS = "mobileIdStatus";

    /**
     * Признак того что отправлена смс  Mobile ID
     */
    public static final String MOBILE_ID_SMS_STATUS = "mobileIdSmsStatus";

    /**
     * redirect from cisco
     */
    public static final String CISCO_REDIRECT = "cisco-final-redirect";

    public static final String SLASH = "/";

    public static final String PREFIX_DOUBLE_SLASH = "://";

    /**
     * Путь авторизации
     */
    public static final String AUTHORIZE = "authorize";
}
