/*
 * Gathers shared string keys as static constants so every user spells each key the same way. The
 * class holds no state, and its private constructor throws, so it is only used through its fields.
 * Values are camelCase and often differ from the constant names, so search for a key by its value
 * as well as by its name.
 */
package org.cyberix.portal.admin;

/**
 * Changing a value renames the key wherever the constant is used, but any place that writes the
 * same string literally would no longer match.
 */
public final class ModelAttrs {
    public static final String ROLE = "role";
    public static final String LOGIN_DATE = "loginDate";
    /**
     * These two keys are camelCase. RadiusCons has constants with the same names but hyphenated
     * values, so the two pairs are not interchangeable.
     */
    public static final String OPERATOR_NAME = "operatorName";
    public static final String OPERATOR_FAMILY = "operatorFamily";
    /**
     * The value is just "prop", much shorter than the constant name, so a search for the name's
     * wording will not find it.
     */
    public static final String MODULE_PROPS_KEY = "prop";
    public static final String ROSTELECOM_GATEWAY_NAME = "rostelecomGatewayName";
    public static final String ROSTELECOM_GATEWAY_AVAILABLE = "rostelecomGatewayAvailable";
    public static final String SBERBANK_GATEWAY_NAME = "sberbankGatewayName";
    public static final String UNSELECTED_GATEWAY_NAME = "unselectedGatewayName";
    public static final String ESIA_LOGIN_KEY = "esiaLogin";
    public static final String ALFA_ID_LOGIN_KEY = "alfaIdLogin";
    public static final String SBER_ID_LOGIN_KEY = "sberIdLogin";
    /**
     * Named as an enabled flag, but its value is "emailLogin", with no "Enabled" in it.
     */
    public static final String EMAIL_LOGIN_ENABLED = "emailLogin";
    public static final String REG_ENABLED = "regEnabled";
    public static final String LOGIN_ENABLED = "loginEnabled";
    public static final String PMS_LOGIN_ENABLED = "pmsLoginEnabled";
    public static final String INCOMING_SMS_KEY = "incomingSms";
    public static final String OUTGOING_SMS_KEY = "outgoingSms";
    public static final String OUTGOING_CALL_KEY = "outgoingCall";
    public static final String INCOMING_CALL_KEY = "incomingCall";
    public static final String NGW_UNREACHABLE_KEY = "ngwUnreachable";
    public static final String WORK_SCHEDULES = "workSchedules";
    /**
     * A duration is split over three keys here and in the MAC_STORE group, so reading one setting
     * takes all three. For 1 day, 2 hours and 30 minutes, each key carries its own part: 1, 2 and
     * 30, not a single total.
     */
    public static final String OPEN_TIMEOUT_DAYS = "openTimeoutDays";
    public static final String OPEN_TIMEOUT_HOURS = "openTimeoutHours";
    public static final String OPEN_TIMEOUT_MINUTES = "openTimeoutMinutes";
    public static final String MAC_STORE_DAYS = "macStoreDays";
    public static final String MAC_STORE_HOURS = "macStoreHours";
    public static final String MAC_STORE_MINUTES = "macStoreMinutes";
    public static final String REDIRECT_SESSION_ID = "redirectSessionId";
    public static final String USER_AGREEMENT_POSITIONS = "userAgreementPositions";
    public static final String REWRITE_TARIFF_ALLOWED = "rewriteTariffAllowed";

    /**
     * PASSWORD_TYPES and PASSWORD_TYPE differ by one letter in both name and value, so a typo
     * silently switches between two distinct keys.
     */
    public static final String PASSWORD_TYPES = "passwordTypes";
    public static final String PASSWORD_TYPE = "passwordType";
    public static final String PASSWORD_LETTERS_ENABLED = "passwordLettersEnabled";
    public static final String PASSWORD_NUMBERS_ENABLED = "passwordNumbersEnabled";
    public static final String PASSWORD_SPECIAL_CHARACTERS_ENABLED = "passwordSpecialCharactersEnabled";
    public static final String EMAIL_SECURITY_DOMAINS = "emailSecurityDomains";

    public static final String ERROR_MSG = "errorMsg";
    public static final String ERROR_CODE = "errorCode";
    public static final String WARNING_MSG = "warningMsg";
    public static final String SUCCESS_MSG = "successMsg";
    public static final String PORTAL_FILTER = "portalFilter";
    public static final String DEFAULT_PORTAL_NAME = "defaultPortalName";
    public static final String MENU = "menu";
    public static final String PORTAL = "portal";
    public static final String SYSTEM = "system";
    public static final String USER_LANGUAGE = "userLanguage";
    public static final String APP_LOCALES = "appLocales";
    public static final String PORTAL_LOCALES = "portalLocales";
    public static final String EDIT_LANGUAGE = "editLanguage";
    public static final String DEMO_LANGUAGE = "demoLanguage";
    public static final String USER_TIME_OFFSET = "userTimeOffset";
    public static final String USE_AM_PM = "useAmPm";
    public static final String WRITE_ALLOWED = "writeAllowed";

    public static final String USER_DOMAIN = "userDomain";
    public static final String URL = "url";
    public static final String LOGIN = "login";
    /**
     * Its value "password" is separate from the PASSWORD_* group above, whose values start with
     * "password" but continue, so they do not clash.
     */
    public static final String PASSWORD = "password";

    public static final String FAVICON_PATH = "faviconPath";
    public static final String FAVICON_ID = "faviconId";
    public static final String TITLE = "title";
    public static final String ALERT = "alert";
    public static final String PORTAL_FAVICON_UPDATED = "portalFaviconUpdated";
    public static final String PORTAL_FAVICON_CROP_PARAMS = "portalFaviconCropParams";

    public static final String MAX_FILE_SIZE = "maxFileSize";
    public static final String MAX_VIDEO_DURATION = "maxVideoDuration";
    public static final String ALLOWED_RESOLUTIONS = "allowedResolutions";
    public static final String MAX_VIDEO_SIZE = "maxVideoSize";

    public static final String PORTAL_COUNT = "portalCount";
    public static final String PORTALS_WITHOUT_TARIFFS_COUNT = "portalsWithoutTariffsCount";
    public static final String PORTALS_WITHOUT_TARIFFS = "portalsWithoutTariffs";
    public static final String TARIFFS = "tariffs";
    public static final String MESSAGES = "messages";

    public static final String CONFIG = "config";
    public static final String ESIA_ENABLED = "esiaEnabled";
    public static final String ALFA_ID_ENABLED = "alfaIdEnabled";
    public static final String SBER_ID_ENABLED = "sberIdEnabled";
    public static final String BRAS_ENABLED = "brasEnabled";
    public static final String RESOURCE_LINKS = "resourceLinks";

    public static final String PORTAL_RESOURCES = "portalResources";
    public static final String SATS_ENABLED = "satsEnabled";
    /**
     * The value "mobileId" has no "Enabled" suffix, unlike ESIA_ENABLED and the neighbouring
     * flags.
     */
    public static final String MOBILE_ID_ENABLED = "mobileId";
    public static final String HAS_CUSTOM_CSS = "hasCustomCss";
    public static final String HAS_CUSTOM_JS = "hasCustomJs";
    public static final String REG_PHONE_FORM_TITLE = "regPhoneFormTitle";
    public static final String REG_EMAIL_FORM_TITLE = "regEmailFormTitle";
    public static final String AUTH_FORM_TITLE = "authFormTitle";
    public static final String PMS_AUTH_FORM_TITLE = "pmsAuthFormTitle";
    public static final String DATA_SHARING_DESCRIPTION = "dataSharingDescription";
    public static final String COMMON_STYLE = "commonStyle";
	public static final String CHANGE_USER_AGREEMENT_ALLOWED = "changeUserAgreementAllowed";
    /**
     * The value "indexPlaceholderPhoneEnable" starts with "index" and ends in "Enable", not
     * "Enabled", so it cannot be derived from the constant name.
     */
    public static final String PLACEHOLDER_PHONE_ENABLED = "indexPlaceholderPhoneEnable";

    public static final String CURRENCY = "currency";
    public static final String CURRENCY_NUM = "currencyNum";

    public static final String SBERBANK_ENVIRONMENTS = "sberbankEnvironments";
    public static final String PAYMENT_PROPS = "paymentProps";
    public static final String PAYMENT_PROPS_RTK = "paymentPropsRtk";
    public static final String PAYMENT_GATEWAY_NAME = "paymentGatewayName";

    public static final String CAPTCHA_NEEDED = "captchaNeeded";
    public static final String SCHEDULES = "schedules";
    public static final String SCHEDULE_ID = "scheduleId";
    public static final String AUTO_CLICK_SUCCESS_TIMEOUT = "autoClickSuccessTimeout";
    /**
     * The constant name has a double underscore while its value follows the usual camelCase, so
     * references must copy the name exactly as written.
     */
    public static final String AUTO_CLICK__SUCCESS_ENABLED = "autoClickSuccessEnabled";
    public static final String AUTO_CLICK_AFTER_PROMO_CLOSE_ENABLED = "autoClickAfterPromoCloseEnabled";
    public static final String CUSTOM_CSS_DEFAULT_FILE_NAME = "customCssDefaultFileName";
    public static final String CUSTOM_JS_DEFAULT_FILE_NAME = "customJsDefaultFileName";

    public static final String USE_TEMPLATED_SMS = "useTemplatedSms";

    /**
     * Throwing here also stops instantiation through reflection, which private access alone would
     * not prevent.
     */
    private ModelAttrs() {
        throw new UnsupportedOperationException();
    }
}
