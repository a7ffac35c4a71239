/*
 * Holds the string keys under which portal values are stored as model attributes, so that code
 * writing an attribute and code reading it refer to one shared constant instead of repeating the
 * literal. The class only declares public static final String fields and blocks instantiation.
 * Each key is matched by its exact string value, so any two constants with the same value would
 * address the same attribute and overwrite each other. Anything that reads the model by literal
 * text depends on these values, not on the Java field names.
 */
package org.cyberix.portal;

/**
 * Ключи для атрибутов модели.
 */
public final class EModelKey {
    
    /**
     * Throwing here stops the class from being instantiated, even by reflection that makes the
     * private constructor accessible. Because the class is also final, it can only be used through
     * its static fields.
     */
    private EModelKey() {
        throw new UnsupportedOperationException();
    }

    /**
     * Each of these fields is a compile-time constant, so javac copies its value into every class
     * that references it. After changing a value, recompile all referencing classes, or they will
     * keep using the old key.
     */
    public static final String LOCALE = "locale";
    
    public static final String VERSION = "version";
    
    public static final String GENERATED_CSS = "generatedCss";
    
    public static final String GENERATED_CSS_URL = "generatedCssUrl";
    
    public static final String CUSTOM_CSS_URL = "customCssUrl";
    
    public static final String CUSTOM_JS_URL = "customJsUrl";
    
    public static final String FAVICON = "favicon";
    
    /**
     * The value "bgImage" is shorter than the constant name. Code or markup that reads the model
     * directly must use "bgImage", not "backgroundImage".
     */
    public static final String BACKGROUND_IMAGE = "bgImage";    

    public static final String TOP_IMAGE = "topImage";
    
    public static final String PROMO_IMAGE = "promoImage";
    
    public static final String PROMO_IMAGE_TIMEOUT = "promoImageTimeout";

    public static final String NEED_PROMO = "needPromo";

    public static final String PROMO_REDIRECT_ENABLED = "promoRedirectEnabled";
    
    public static final String SITE_DESCR = "siteDescr";

    public static final String SITE_TITLE = "siteTitle";

    public static final String ALLOW_COUNTRY_SELECTION = "allowCountrySelection";
    
    public static final String DEFAULT_COUNTRY_CODE = "defaultCountryCode";

    public static final String PREFERRED_COUNTRY_CODES = "preferredCountryCodes";

    public static final String USERNAME_REGEX = "usernameRegex";
    
    public static final String MESSAGE = "message";

    public static final String USE_ADDITIONAL_PARAMS = "useAdditionalParams";

    /**
     * The values for the name, family and email keys all contain "Param", which the constant names
     * drop. For example, USE_NAME is "useParamName" and REQUIRED_EMAIL is "requiredParamEmail".
     */
    public static final String USE_NAME = "useParamName";

    public static final String REQUIRED_NAME = "requiredParamName";

    public static final String USE_FAMILY = "useParamFamily";

    public static final String REQUIRED_FAMILY = "requiredParamFamily";

    public static final String USE_EMAIL = "useParamEmail";

    public static final String REQUIRED_EMAIL = "requiredParamEmail";

    public static final String CAPTCHA_SRC = "captchaSrc";

    public static final String REG_ENABLED = "regEnabled";

    public static final String AUTH_ENABLED = "authEnabled";

    public static final String ALLOW_ADVERTISING = "allowAdvertising";

    public static final String ADVERTISING_REQUIRED = "advertisingRequired";
    
    public static final String FORM_ACTION = "formAction";

    public static final String TARIFFS = "tariffs";
    
    /**
     * The value ends in "Code" while the constant name does not. A lookup by "currentTariff" would
     * therefore find nothing.
     */
    public static final String CURRENT_TARIFF = "currentTariffCode";
    
    public static final String PRICE = "price";
    
    public static final String LOGIN = "login";
    
    public static final String SSID = "ssid";
    
    public static final String DISABLE_TIMERS = "disableTimers";
    
    public static final String SITE_REDIRECT = "siteRedirect";
    
    public static final String WELCOME_HTML = "welcomeHtml";
        
    public static final String CLIENT_NAME = "clientName";
    
    public static final String USER_CATEGORY = "userCategory";

    public static final String ACCESS_DENIED_HTML = "accessDeniedHtml";

    public static final String ACCESS_LIMITED_HTML = "accessLimitedHtml";

    public static final String REG_FORM_TITLE_HTML = "regFormTitleHtml";

    public static final String AUTH_FORM_TITLE_HTML = "authFormTitleHtml";
    
    public static final String CREDIT_LIMIT_HTML = "creditLimitHtml";

    public static final String SUCCESS_HTML = "successHtml";

    public static final String CLIENT_MAC = "clientMac";

    /**
     * This key is separate from CLIENT_MAC ("clientMac"), so both values can sit in the model at
     * the same time. Keep the two strings different.
     */
    public static final String CLIENT_MAC_ESC = "clientMacEsc";

    public static final String NAS_MAC = "nasMac";

    public static final String CLIENT_IP = "clientIp";

    public static final String CLIENT_LOGIN = "clientLogin";

    public static final String LINK_ORIG = "linkOrig";

    public static final String LINK_LOGIN_ONLY = "linkLoginOnly";

    public static final String LINK_LOGIN = "linkLogin";

    public static final String DISABLE_CONTROLS = "disableControls";

    /**
     * The value is "redirectPageHtml", which adds "Page" compared with the constant name
     * REDIRECT_HTML.
     */
    public static final String REDIRECT_HTML = "redirectPageHtml";
    
    public static final String ERROR_MESSAGE = "errorMessage";
    
    public static final String ERROR_MNEMONICS = "errorMnemonics";
    
    public static final String INBOUND_CALL = "inboundCall";
    
    public static final String OUTBOUND_CALL = "outboundCall";
    
    public static final String INBOUND_SMS = "inboundSms";
    
    public static final String OUTBOUND_SMS = "outboundSms";
    
    public static final String SMS_DEMO_MODE = "smsDemoMode";
    
    public static final String ESIA_LOGIN = "esiaLogin";
    
    public static final String PHONES_FOR_INBOUND = "phonesForInbound";   

    public static final String AUTH_TYPE = "authType";
    
    public static final String AUTH_URL = "authUrl";
    
    public static final String HELP_ENABLED = "helpEnabled";
    
    public static final String HIDDEN_LOGIN = "hiddenLogin";
    
    public static final String PASSWORD = "password";
    
    public static final String CHECK_STATUS = "checkStatus";
    
    public static final String CHECK_STATUS_URL = "checkStatusUrl";
    
    public static final String NEED_REFRESH = "needRefresh";
    
    public static final String CUSTOM_CONTENT_URL = "customContentUrl";
    
    /**
     * These four label keys get an "index" prefix in their values that their constant names lack.
     * For example, NAME_FIELD_LABEL resolves to "indexNameFieldLabel".
     */
    public static final String NAME_FIELD_LABEL = "indexNameFieldLabel";
    
    public static final String PASSWORD_FIELD_LABEL = "indexPasswordFieldLabel";
    
    public static final String AUTH_BUTTON_LABEL = "indexAuthButtonLabel";
    
    public static final String REGISTER_BUTTON_LABEL = "indexRegisterButtonLabel";
    
    public static final String ERROR_CODE = "errorCode";
    
    public static final String AD_CHECKBOX_TITLE = "adCheckboxTitle";
    
    public static final String RESOURCE_LINKS = "resourceLinks";
    
    public static final String DEACTIVATED = "deactivated";
    
    public static final String FAN_ID_AUTH_ENABLED = "fanIdAuthEnabled";
    
    public static final String COOKIE_PAGE_ENABLED = "cookiePageEnabled";
    
    public static final String PORTAL_LOCALES = "portalLocales";
    
    public static final String SMS_ATTEMPTS_PERIOD = "smsAttemptsPeriod";
    
    public static final String VERIFICATION_WAY = "verificationWay";

    public static final String HINT = "hint";

    public static final String CODE = "code";

    public static final String COUNTRY = "country";

    public static final String USER_AGREEMENT_POSITION = "userAgreementPosition";

    public static final String NEED_CAPTCHA = "needCaptcha";

    /**
     * The three age confirmation values shorten "Confirmation" to "Confirm", for example
     * "ageConfirmEnabled". Any literal lookup must use the short form.
     */
    public static final String AGE_CONFIRMATION_ENABLED = "ageConfirmEnabled";

    public static final String AGE_CONFIRMATION_REQUIRED = "ageConfirmRequired";

    public static final String AGE_CONFIRMATION_VALUE = "ageConfirmValue";

    public static final String COMMON_STYLE = "commonStyle";
    
    /**
     * The three poll keys share the "poll" prefix and are grouped without blank lines between
     * them. Their values match their constant names in camel case, e.g. POLL_DEMO_MODE is
     * "pollDemoMode".
     */
    public static final String POLL_JSON = "pollJson";
    public static final String POLL_RETRY = "pollRetry";
    public static final String POLL_DEMO_MODE = "pollDemoMode";

}
