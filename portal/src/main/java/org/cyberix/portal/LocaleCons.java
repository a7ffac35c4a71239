package org.cyberix.portal;

/**
 * Класс с наименованиями констант,
 * используемых для хранения текстовых сообщений в кодировке UTF-8
 */
@SuppressWarnings("DuplicateStringLiteralInspection")
public final class LocaleCons {

    // Common
    /** Yes */
    public static final String YES = "yes";

    /** No */
    public static final String NO = "no";

    /** Days */
    public static final String DAY = "day";

    /** Hours */
    public static final String HOUR = "hour";

    /** Minutes */
    public static final String MIN = "min";

    /** Seconds */
    public static final String SEC = "sec";

    /** Seconds */
    public static final String SEC2 = "sec2";

    /** Version */
    public static final String VERSION = "version";

    /** Close popup */
    public static final String CLOSE = "close";


    // Index Page
    /** Choose tariff */
    public static final String CHOOSE_TARIFF = "choose.tariff";

    /** Language */
    public static final String LANGUAGE = "language";

    /** Credit limit title */
    public static final String CREDIT_LIMIT_TITLE = "credit.limit.title";

    /** Credit time limit expired */
    public static final String CREDIT_LIMIT_EXPIRED = "credit.limit.expired";

    /** Credit limits expired */
    public static final String BRAS_QUOTA_BOTH_EXCEEDED = "bras.quota.both.exceeded";

    /** Credit time limit expired */
    public static final String BRAS_QUOTA_TIME_EXCEEDED = "bras.quota.time.exceeded";

    /** Credit volume limit expired */
    public static final String BRAS_QUOTA_VOLUME_EXCEEDED = "bras.quota.volume.exceeded";

    /** To extend the session in a hotspot, click */
    public static final String CREDIT_LIMIT_EXTEND = "credit.limit.extend";

    /** Not in service or limit - title */
    public static final String OUT_OF_SERVICE_TITLE = "out.of.service.title";

    /** Not in service or limit */
    public static final String OUT_OF_SERVICE_TEXT = "out.of.service.text";

    /** Service is renewing - title */
    public static final String ERROR_TITLE = "error.title";

    /** Service is renewing */
    public static final String ERROR_MESSAGE= "error.message";

    /** Error code: */
    public static final String ERROR_CODE = "error.code";

    /** If you already logged in */
    public static final String ERROR_MESSAGE_ALREADY_LOGGED_IN = "error.message.already.logged.in";

    /** If problem repeates, contact NBI to change personal settings of client profile */
    public static final String ERROR_MESSAGE_ACCESS_POLICY_ERROR = "error.message.access.policy.error";

    /** Portal is not configured based on NBI settings, we are working to fix problem */
    public static final String ERROR_INCORRECT_CONFIGURATION = "error.incorrect.configuration";

    /** Password request form - title */
    public static final String GET_PASSWORD_TITLE = "get.password.title";

    /** Capture code or number */
    public static final String GET_PASSWORD_CAPTURE_MESSAGE = "get.password.capture.message";

    /** Phone number */
    public static final String GET_PASSWORD_PHONE = "get.password.phone";

    /** Show / hide password */
    public static final String GET_PASSWORD_PASSWORD_MESSAGE = "get.password.password.message";

    /** Captcha */
    public static final String GET_PASSWORD_IMAGE_MESSAGE = "get.password.image.message";

    /** Get authentication code in SMS */
    public static final String GET_PASSWORD_GET_CODE_IN_SMS = "get.password.get.code.in.sms";

    /** Button: do outbound call */
    public static final String GET_PASSWORD_DO_OUTBOUND_CALL = "get.password.do.outbound.call";

    /** Button: do inbound call */
    public static final String GET_PASSWORD_DO_INBOUND_CALL = "get.password.do.inbound.call";

    /** Button: send SMS */
    public static final String GET_PASSWORD_SEND_SMS = "get.password.send.sms";

    /** SMS gate error */
    public static final String GET_PASSWORD_SMS_SEND_ERROR_MESSAGE = "get.password.sms.send.error.message";

    /** No tariff selected */
    public static final String GET_PASSWORD_NO_TARIFF_SELECTED = "get.password.no.tariff.selected";

    /** Unknown tariff selected */
    public static final String GET_PASSWORD_WRONG_TARIFF_SELECTED = "get.password.wrong.tariff.selected";

    /** Demo phone number */
    public static final String GET_PASSWORD_DEMO_PASSWORD = "get.password.demo.password";

    /** Wait for data processing */
    public static final String GET_PASSWORD_WAIT_DATA_PROCESSING = "get.password.wait.data.processing";

    /** Wait for SMS */
    public static final String GET_PASSWORD_WAIT_SMS = "get.password.wait.sms";

    /** Wait for incoming call */
    public static final String GET_PASSWORD_WAIT_CALL = "get.password.wait.call";

    /** Error during call authentication */
    public static final String GET_PASSWORD_CALL_FAILED = "get.password.call.failed";

    // Agreement page
    /** Agreement page title */
    public static final String AGREEMENT_TITLE = "agreement.title";


    // Help page
    /** Help page title */
    public static final String HELP_TITLE = "help.title";


    // Login
    /** Login */
    public static final String LOGIN_USER_NAME = "login.user.name";

    /** Phone */
    public static final String LOGIN_PHONE = "login.phone";

    /** Password label */
    public static final String PAGE_INDEX_PASSWORD_LABEL = "page.index.password.label";

    /** Enter SMS code */
    public static final String LOGIN_CODE_TITLE = "login.code.title";

    /** Verification code */
    public static final String LOGIN_INPUT_IMAGE_TEXT = "login.input.image.text";

    /** Proceed */
    public static final String LOGIN_CONNECT = "login.connect";

    /** By continuing authorization you accept */
    public static final String LOGIN_AGREEMENT_PREFIX = "login.agreement.prefix";

    /** Terms */
    public static final String LOGIN_AGREEMENT_LINK = "login.agreement.link";

    /** of a user agreement and personal data processing */
    public static final String LOGIN_AGREEMENT_POSTFIX = "login.agreement.postfix";

    /** of user agreement and personal data processing */
    public static final String LOGIN_AGREEMENT_LINK_FOOTER = "login.agreement.link.footer";

    /** Message to user to enter phone */
    public static final String LOGIN_INPUT_PHONE = "login.input.phone";


    // Tariffs
    /** Tariffs list title */
    public static final String TARIFFS_TITLE = "tariffs.title";

    /** Choose tariff */
    public static final String TARIFFS_CAPTURE_MESSAGE = "tariffs.capture.message";

    /** Select */
    public static final String TARIFFS_SELECT = "tariffs.select";


    // Redirect
    /** Thanks - redirect page title */
    public static final String REDIRECT_TITLE = "redirect.title";

    /** If page is not redirected, click here to continue */
    public static final String REDIRECT_CONTINUE = "redirect.continue";


    // Success
    /** Success page title */
    public static final String SUCCESS_TITLE = "success.title";

    /** Continue */
    public static final String SUCCESS_CONTINUE = "success.continue";

    /** Retry button */
    public static final String SUCCESS_RETRY = "success.retry";

    // WifiFix
    /** WifiFix page title */
    public static final String WIFIFIX_TITLE = "wififix.title";







    /** Please enter authentication code in sms-message */
    public static final String SMS_ENTER_CODE = "sms.enter.code";
    /** Please enter authentication code which is dialling last 4 numbers*/
    public static final String CALL_ENTER_CODE = "call.enter.code";

    /** Waiting for call or sms */
    public static final String WAIT_CALL_SMS_TITLE = "wait.call.sms.title";

    /** You number is */
    public static final String WAIT_CALL_SMS_YOUR_NUMBER = "wait.call.sms.your.number";

    /** You will receive call if you phone number is */
    public static final String WAIT_CALL_INSTRUCTION_PREFIX = "wait.call.instruction.prefix";

    /** You will receive call */
    public static final String WAIT_CALL_INSTRUCTION_SUFFIX = "wait.call.instruction.suffix";

    /** You will receive sms if you phone number is */
    public static final String WAIT_SMS_INSTRUCTION_PREFIX = "wait.sms.instruction.prefix";

    /** You will receive sms */
    public static final String WAIT_SMS_INSTRUCTION_SUFFIX = "wait.sms.instruction.suffix";

    /** Важно: Для получения SMS с кодом входа или подключения к Wi-Fi, Ваш iPhone нужно перевести в авиарежим.
     Не забывайте отключить авиарежим после продолжения регистрации.*/
    public static final String WAIT_APPLE_WARNING_SMS = "wait.apple.warning.sms";

    /** Важно: Для получения звонка с кодом входа или подключения к Wi-Fi, Ваш iPhone нужно перевести в авиарежим.
     Не забывайте отключить авиарежим после продолжения регистрации.*/
    public static final String WAIT_APPLE_WARNING_CALL = "wait.apple.warning.call";

    /** Обратите внимание: вам придет сообщение с ценой предоставления услуги Wi-Fi. */
    public static final String COMMON_WARNING = "common.warning";

    // Error messages
        /** username.error.message */
        public static final String USERNAME_ERROR_MESSAGE = "username.error.message";

    /** Enter login */
    public static final String AUTH_COMMANDER_INPUT_LOGIN = "auth.commander.input.login";

    /** Enter password */
    public static final String AUTH_COMMANDER_INPUT_PASSWORD = "auth.commander.input.password";

    /** Your hotspot is temporary blocked for security reasons. Please wait until the hotspot is unblocked */
    public static final String AUTH_COMMANDER_SSID_LOCKED = "auth.commander.ssid.locked";

    /** You need verification with the network operator */
    public static final String AUTH_COMMANDER_OPT82_REQUIRED = "auth.commander.opt82.required";

    /** Incorrect login */
    public static final String AUTH_COMMANDER_INCORRECT_LOGIN = "auth.commander.incorrect.login";

    /** Incorrect login, password */
    public static final String AUTH_COMMANDER_INCORRECT_LOGIN_PASSWORD = "auth.commander.incorrect.login.password";

    /** This service is blocked. Please, contact your administrator */
    public static final String AUTH_COMMANDER_ACCOUNT_SERVICE_LOCKED = "auth.commander.account.service.locked";

    /** Your user session has expired. If you want to continue using the hotspot, please, log in */
    public static final String AUTH_COMMANDER_ACCOUNT_SESSION_EXPIRED = "auth.commander.account.session.expired";

    /** You are not allowed to access this hotspot */
    public static final String AUTH_COMMANDER_USER_CONNECT_AP_FORBIDDEN = "auth.commander.user.connect.ap.forbidden";

    /** User already logged in */
    public static final String AUTH_COMMANDER_USER_ALREADY_LOGGED_IN = "auth.commander.user.already.logged.in";

    /** Session limit exceeded */
    public static final String AUTH_COMMANDER_SESSION_LIMIT = "auth.commander.session.limit";

    /** License limited. Please, contact your administrator */
    public static final String AUTH_COMMANDER_LICENSE_LIMIT = "auth.commander.license.limit";

    /** Enter username */
    public static final String AUTH_COMMANDER_INPUT_USERNAME = "auth.commander.input.username";

    /** Account expired */
    public static final String AUTH_COMMANDER_ACCOUNT_EXPIRED = "auth.commander.account.expired";

    /** Server error occurred, contact the network administrator */
    public static final String AUTH_COMMANDER_ACCOUNT_ACCESS_DENIED = "auth.commander.account.access.denied";

    /** Network operator didn't send tariff parameters for the selected tariff */
    public static final String AUTH_COMMANDER_TARIFF_PARAMETERS_ERROR = "auth.commander.tariff.parameters.error";

    /** Service is renewing, please wait */
    public static final String AUTH_COMMANDER_SERVICE_ERROR = "auth.commander.service.error";

    /** BRAS interaction error */
    public static final String AUTH_COMMANDER_BRAS_INTERACTION_ERROR = "auth.commander.bras.interaction.error";

    /** Unknown BRAS response error */
    public static final String AUTH_COMMANDER_BRAS_UNKNOW_RESPONCE_ERROR = "auth.commander.bras.unknow.responce.error";

    /** Connection error.<br>To connect to the Internet, make sure your hotspot is connected in Wi-Fi and try again */
    public static final String AUTH_COMMANDER_IMPOSSIBLE_CONNECT_WIFI = "auth.commander.impossible.connect.wifi";

    /** Incorrect tariff selected, try another or contact your administrator */
    public static final String CHECK_PRICE_SERVLET_WRONG_TARIFF = "check.price.servlet.wrong.tariff";

    /** Incorrect tariff selected, try another */
    public static final String CHECK_PRICE_SERVLET_UNREACHED_TARIFF = "check.price.servlet.unreached.tariff";

    /** Exceeded failed authentication attempt limit */
    public static final String CHECK_PRICE_SERVLET_LIMIT_ATTEMPT = "check.price.servlet.limit.attempt";

    /** Next attempt to authenticate you can make in */
    public static final String CHECK_PRICE_SERVLET_TRY_IN = "check.price.servlet.try.in";

    /** Your worktime is expired. To extend the session in a hotspot, click */
    public static final String FILTER_WORKTIME_EXPIRED = "filter.worktime.expired";

    /** Your traffic is expired. To extend the session in a hotspot, click */
    public static final String FILTER_TRAFFIC_EXPIRED = "filter.traffic.expired";

    /** Session is expired */
    public static final String FILTER_SESSION_TIME_EXPIRED = "filter.session.time.expired";

    /** Failed to update properties from file */
    public static final String FILTER_RELOAD_PROPERTIES_ERROR = "filter.reload.properties.error";

    /** You do not have enough permissions to access this hotspot */
    public static final String ACCESS_NOT_PAID = "access.not.paid";

    /** Server internal error occurred, sorry for any inconvenience. Please try again in a few minutes */
    public static final String SYSTEM_ERROR = "system.error";

    /** Page not found */
    public static final String PAGE_NOT_FOUND = "page.not.found";

    /** Error 404 */
    public static final String ERROR_404 = "error.404";

    /** Failed to retrieve SSID list via web portal interface */
    public static final String DELETE_CLIENT_COMMANDER_RETRIEVE_SSID_LIST_WEB_PORTAL_ERROR = "delete.client.commander.retrieve.ssid.list.web.portal.error";

    /** Failed to initialize SNMP local port */
    public static final String SNMP_INIT_ERROR = "snmp.init.error";

    /** Failed to load properties file with Hotspot settings */
    public static final String UTILS_LOAD_VIRTUAL_PORTAL_PROPERTIES_ERROR = "utils.load.virtual.portal.properties.error";


    /** Get Name Profile String */
    public static final String GET_CLIENT_FIRST_NAME = "get.client.first.name";
    /**
     * Get-name key for the second name, grouped under the doc comment above with the first-name
     * key. Like every field in this class, it is a compile-time constant, so the string is copied
     * into each class that reads it when that class is compiled. After changing any value here,
     * recompile every caller, or it keeps using the old key.
     */
    public static final String GET_CLIENT_SECOND_NAME = "get.client.second.name";
    /**
     * Email counterpart of the name keys above. The field name can be changed freely in Java, but
     * the string value is the key itself and must stay exactly as written.
     */
    public static final String GET_CLIENT_EMAIL = "get.client.email";

    /** Invalid phone message */
    public static final String PHONE_INVALID_MESSAGE = "phone.invalid.message";

    /** Invalid name message */
    public static final String FIRST_NAME_INVALID_MESSAGE = "first.name.invalid.message";
    /**
     * Second-name partner of FIRST_NAME_INVALID_MESSAGE. The two names have separate keys, so each
     * can have its own text.
     */
    public static final String SECOND_NAME_INVALID_MESSAGE = "second.name.invalid.message";

    /** Invalid email message */
    public static final String EMAIL_INVALID_MESSAGE = "email.invalid.message";

    /** Name placeholder*/
    public static final String FIRST_NAME_PLACEHOLDER = "first.name.placeholder";
    /**
     * Second-name partner of FIRST_NAME_PLACEHOLDER, kept as a separate key from the first-name
     * placeholder.
     */
    public static final String SECOND_NAME_PLACEHOLDER = "second.name.placeholder";

    /** Error BRAS session query */
    public static final String BRAS_SESSION_QUERY_ERROR = "bras.session.query.error";

    /** Access denied */
    public static final String ACCESS_DENIED_TITLE = "access.denied.title";

    /** Access limited */
    public static final String ACCESS_LIMITED_TITLE = "access.limited.title";

    /** Error message details */
    public static final String ERROR_MESSAGE_DETAIL_EXPAND = "error.message.detail.expand";
    /**
     * System-details partner of ERROR_MESSAGE_DETAIL_EXPAND. These are two distinct keys for the
     * two expandable parts of an error message.
     */
    public static final String ERROR_MESSAGE_SYSTEM_EXPAND = "error.message.system.expand";

    /** Captcha is invalid */
    public static final String CAPTCHA_INVALID = "captcha.invalid";

    /** No captcha in the user's request */
    public static final String NO_CAPTCHA_IN_REQUEST = "no.captcha.in.request";

    /** Captcha expired */
    public static final String CAPTCHA_EXPIRED = "captcha.expired";

    /** Login is none */
    public static final String AUTH_LOGIN_NONE = "auth.login.none";

    /** Pass is none */
    public static final String AUTH_PASS_NONE = "auth.pass.none";

    /** IncorrectSecret */
    public static final String AUTH_COMMANDER_INCORRECT_SECRET = "auth.commander.incorrect.secret";

    /** NoSuchAp */
    public static final String AUTH_COMMANDER_NO_SUCH_AP = "auth.commander.no.such.ap";

    /** nbi error */
    public static final String NBI_ERROR = "nbi.error";

    /** Not initialized */
    public static final String NOT_INITIALIZED = "not.initialized";

    /** AP_PORTAL_INCORRECT */
    public static final String AP_PORTAL_INCORRECT = "ap.portal.incorrect";

    /** AP_PORTAL_NOT_RECEIVED */
    public static final String AP_PORTAL_NOT_RECEIVED = "ap.portal.not.received";

    /** AP_IP_INCORRECT */
    public static final String AP_IP_INCORRECT = "ap.ip.incorrect";

    /** AP_IP_NOT_RECEIVED */
    public static final String AP_IP_NOT_RECEIVED = "ap.ip.not.received";

    /** AP_SECRET_INCORRECT */
    public static final String AP_SECRET_INCORRECT = "ap.secret.incorrect";

    /** AP_SECRET_NOT_RECEIVED */
    public static final String AP_SECRET_NOT_RECEIVED = "ap.secret.not.received";

    /** AP_SSID_INCORRECT */
    public static final String AP_SSID_INCORRECT = "ap.ssid.incorrect";

    /** AP_SSID_NOT_RECEIVED */
    public static final String AP_SSID_NOT_RECEIVED = "ap.ssid.not.received";

    /** AP_DOMAIN_INCORRECT */
    public static final String AP_DOMAIN_INCORRECT = "ap.domain.incorrect";

    /** AP_DOMAIN_NOT_RECEIVED */
    public static final String AP_DOMAIN_NOT_RECEIVED = "ap.domain.not.received";

    /** AP_PARAM_NOT_RECEIVED */
    public static final String AP_PARAM_NOT_RECEIVED = "ap.param.not.received";

    /**
     * Single key for a PCRF error. PORTALBEANS_PCRFCLIENTIMPL_IVOKEQUOTAREST_ERROR is a separate
     * key for quota requests.
     */
    public static final String PCRF_ERROR = "pcrf.error";

    /**
     * Welcome page title key.
     */
    public static final String WELCOME_TITLE = "welcome.title";

    /**
     * First greeting key. WELCOME_GREETING2 is a separate key, not a variant of this one.
     */
    public static final String WELCOME_GREETING = "welcome.greeting";

    /**
     * Second greeting key, kept apart from WELCOME_GREETING.
     */
    public static final String WELCOME_GREETING2 = "welcome.greeting2";

    /** Voucher title*/
    public static final String AUTH_VOUCHER = "auth.voucher";

    /** Номер квартиры */
    public static final String AUTH_NUMBER = "auth.number";

    /** auth.login */
    public static final String AUTH_LOGIN = "auth.login";

    /**  session.expired.title */
    public static final String SESSION_EXPIRED_TITLE = "session.expired.title";

    /**  session.expired.warning.prefix */
    public static final String SESSION_EXPIRED_WARNING_PREFIX = "session.expired.warning.prefix";

    /**  session.expired.warning.postfix */
    public static final String SESSION_EXPIRED_WARNING_POSTFIX = "session.expired.warning.postfix";

    /**  session.expired.refresh */
    public static final String SESSION_EXPIRED_REFRESH = "session.expired.refresh";

    /**
     * One of three "esia." keys, each a separate message.
     */
    public static final String ESIA_NOT_TRUSTED = "esia.not.trusted";

    /**
     * The access-denied case gets its own key, apart from the general ESIA_ERROR.
     */
    public static final String ESIA_ACCESS_DENIED = "esia.access.denied";

    /**
     * General "esia." error key, used apart from the two specific ones above.
     */
    public static final String ESIA_ERROR = "esia.error";

    /**  common.current*/
    public static final String COMMON_CURRENT = "common.current";

    /**  common.selected*/
    public static final String COMMON_SELECTED = "common.selected";

    /** Login page title */
    public static final String PAGE_INDEX_LOGIN = "page.index.login";

    /** ESIA page title */
    public static final String PAGE_INDEX_ESIA = "page.index.esia";

    /** Registration page title */
    public static final String PAGE_INDEX_REGISTRATION = "page.index.registration";

    /** Confirm page title */
    public static final String PAGE_INDEX_CONFIRM = "page.index.confirm";

    /** Username */
    public static final String PAGE_INDEX_USERNAME_LABEL = "page.index.username.label";

    /** Username placeholder*/
    public static final String PAGE_INDEX_USERNAME_PLACEHOLDER = "page.index.username.placeholder";

    /** Demo mode */
    public static final String PAGE_INDEX_DEMO_MODE = "page.index.demo.mode";

    /** Agreement to receive advertising mailing */
    public static final String PAGE_INDEX_ADVERTISEMENT_APPROVAL = "page.index.advertisement.approval";

    /** Agreement to receive advertising mailing is required */
    public static final String PAGE_INDEX_ADVERTISEMENT_APPROVAL_REQUIRED = "page.index.advertisement.approval.required";

    /** Advertising mailing agreement */
    public static final String PAGE_INDEX_ADVERTISEMENT_AGREEMENT = "page.index.advertisement.agreement";

    /**
     * A bare top-level key, like "yes" and "no".
     */
    public static final String BACK = "back";

    /** wait.already.call */
    public static final String WAIT_ALREADY_CALL = "wait.already.call";

    /** wait.sms.already.send */
    public static final String WAIT_SMS_ALREADY_SEND = "wait.sms.already.send";

    /** wait.call.sms.try.another.method */
    public static final String WAIT_CALL_SMS_TRY_ANOTHER_METHOD = "wait.call.sms.try.another.method";


    /**
     * Demo tariff name key.
     */
    public static final String DEMO_TARIFF_NAME = "demo.tariff.name";

    /**
     * Demo phone numbers key. It is distinct from GET_PASSWORD_DEMO_PASSWORD.
     */
    public static final String DEMO_PHONE_NUMBERS = "demo.phone.numbers";

    /**
     * Key for the "already got a code" prompt on the index page.
     */
    public static final String PAGE_INDEX_ALREADY_GOT_CODE = "page.index.already.got.code";

    /**
     * Code field label key.
     */
    public static final String PAGE_INDEX_CODE = "page.index.code";

    /**
     * Code field placeholder key, kept apart from its label.
     */
    public static final String PAGE_INDEX_CODE_PLACEHOLDER = "page.index.code.placeholder";

    /**
     * Key for the auth action on the index page.
     */
    public static final String PAGE_INDEX_DO_AUTH = "page.index.do.auth";

    /** message for user */
    public static final String PAGE_INDEX_PHONE_CONFIRM = "page.index.phone.confirm";

    /**
     * Age confirmation label. It pairs with the "required" key below, as the advertisement
     * approval keys do.
     */
    public static final String PAGE_INDEX_AGE_CONFIRM = "page.index.age.confirm";

    /**
     * Required-message partner of PAGE_INDEX_AGE_CONFIRM.
     */
    public static final String PAGE_INDEX_AGE_CONFIRM_REQUIRED = "page.index.age.confirm.required";
    
    /**
     * MAC blacklist message key. It has a whitelist partner below.
     */
    public static final String MAC_ERROR_BLACKLIST = "mac.error.blacklist";
    
    /**
     * MAC whitelist message key.
     */
    public static final String MAC_ERROR_WHITELIST = "mac.error.whitelist";

    /**
     * DEF blacklist message key, separate from the MAC ones.
     */
    public static final String DEF_ERROR_BLACKLIST = "def.error.blacklist";

    /**
     * DEF whitelist message key.
     */
    public static final String DEF_ERROR_WHITELIST = "def.error.whitelist";

    /**
     * Cookie-disabled key. COOKIE_ALERT below is a separate message.
     */
    public static final String COOKIE_DISABLED = "cookie.disabled";
    /**
     * Cookie alert key.
     */
    public static final String COOKIE_ALERT = "cookie.alert";

    /**
     * Fan ID sign-in key.
     */
    public static final String FAN_ID_SIGNIN = "fan.id.signin";
    /**
     * Fan ID name key.
     */
    public static final String FAN_ID_NAME = "fan.id.name";

    /** timer.resend */
    public static final String TIMER_RESEND = "timer.resend";

    /** please.register.again */
    public static final String PLEASE_REGISTER_AGAIN = "please.register.again";

    /** timer.resend.again */
    public static final String TIMER_RESEND_AGAIN = "timer.resend.again";

    /** sms.gate.error.message */
    public static final String SMS_GATE_ERROR_MESSAGE = "sms.gate.error.message";

    /**
     * Payment error key.
     */
    public static final String PAYMENT_ERROR = "payment.error";

    /**
     * Privacy policy key. It has no "payment." prefix, unlike the payment consent keys.
     */
    public static final String PRIVACY_POLICY = "privacy.policy";

    /**
     * This key mixes dots and underscores. A lookup has to use "payment.privacy_consent" exactly,
     * not a dotted form.
     */
    public static final String PAYMENT_PRIVACY_CONSENT = "payment.privacy_consent";
    /** payment.privacy_consent_part2 */
    public static final String PAYMENT_PRIVACY_CONSENT_PART2 = "payment.privacy_consent_part2";
    /**
     * The key's last segment uses an underscore, like the other payment keys around it.
     */
    public static final String PAYMENT_SERVICE_DESCRIPTION = "payment.service_description";
    /**
     * The underscore form "payment.service_cost" is part of the key.
     */
    public static final String PAYMENT_SERVICE_COST = "payment.service_cost";
    /** currency.rub */
    public static final String CURRENCY_RUB = "currency.rub";
    /** currency.ruble */
    public static final String CURRENCY_RUBLE = "currency.ruble";
    /**
     * The underscore here belongs to the key, unlike the dotted "payment.system.*" card keys
     * below.
     */
    public static final String PAYMENT_SYSTEM_SUPPORT = "payment.system_support";
    /** payment.system.mir */
    public static final String PAYMENT_SYSTEM_MIR = "payment.system.mir";
    /** payment.system.visa */
    public static final String PAYMENT_SYSTEM_VISA = "payment.system.visa";
    /** payment.system.mastercard */
    public static final String PAYMENT_SYSTEM_MASTERCARD = "payment.system.mastercard";
    /** payment.system.jcb */
    public static final String PAYMENT_SYSTEM_JCB = "payment.system.jcb";

    /** payment.proceed */
    public static final String PAYMENT_PROCEED = "payment.proceed";

    /**
     * Payment page title key, in dotted form unlike the underscore payment keys.
     */
    public static final String PAYMENT_PAGE_TITLE = "payment.page.title";

    /**
     * One key per language. The last segment follows the language suffix used in the field name.
     */
    public static final String LANGUAGE_NAME_RU = "language.name.ru";

    /**
     * English name key in the same "language.name." family.
     */
    public static final String LANGUAGE_NAME_EN = "language.name.en";

    /**
     * Same family; only the suffix differs.
     */
    public static final String LANGUAGE_NAME_KK = "language.name.kk";

    /**
     * Same family; only the suffix differs.
     */
    public static final String LANGUAGE_NAME_ZH = "language.name.zh";

    /**
     * Same family; only the suffix differs.
     */
    public static final String LANGUAGE_NAME_FA = "language.name.fa";

    /**
     * Same family; only the suffix differs.
     */
    public static final String LANGUAGE_NAME_DE = "language.name.de";

    /**
     * Same family; only the suffix differs.
     */
    public static final String LANGUAGE_NAME_ES = "language.name.es";

    /**
     * Same family; only the suffix differs.
     */
    public static final String LANGUAGE_NAME_FR = "language.name.fr";

    /**
     * Same family; only the suffix differs.
     */
    public static final String LANGUAGE_NAME_IT = "language.name.it";
    
    /**
     * Same family; only the suffix differs.
     */
    public static final String LANGUAGE_NAME_JA = "language.name.ja";

    /**
     * Same family; only the suffix differs.
     */
    public static final String LANGUAGE_NAME_MN = "language.name.mn";

    /**
     * Its suffix has three letters, unlike the two-letter suffixes around it.
     */
    public static final String LANGUAGE_NAME_BUA = "language.name.bua";

    /**
     * Same family; only the suffix differs.
     */
    public static final String LANGUAGE_NAME_UZ = "language.name.uz";

    /**
     * Default SMS template key.
     */
    public static final String SMS_TEMPLATE_DEFAULT = "sms.template.default";

    /** portal-filter messages */
    public static final String PORTAL_FILTER_WORKTIME_EXPIRED = "portal-filter.worktime.expired";

    /**
     * Its first segment is hyphenated, so this is a different key from FILTER_TRAFFIC_EXPIRED
     * ("filter.traffic.expired"). The two are not interchangeable.
     */
    public static final String PORTAL_FILTER_TRAFFIC_EXPIRED = "portal-filter.traffic.expired";

    /**
     * Separate from FILTER_SESSION_TIME_EXPIRED. Only the "portal-filter." prefix tells the two
     * keys apart.
     */
    public static final String PORTAL_FILTER_SESSION_TIME_EXPIRED = "portal-filter.session.time.expired";

    /**
     * Separate from FILTER_RELOAD_PROPERTIES_ERROR. Its key carries the hyphenated
     * "portal-filter." prefix.
     */
    public static final String PORTAL_FILTER_RELOAD_PROPERTIES_ERROR = "portal-filter.reload.properties.error";

    /** PCRF quota request error */
    public static final String PORTALBEANS_PCRFCLIENTIMPL_IVOKEQUOTAREST_ERROR = "PortalBeans.PcrfClientImpl.ivokeQuotaRest.error";

    /**
     * Key for access that is paid but not granted. It is separate from ACCESS_NOT_PAID.
     */
    public static final String ACCESS_PAID_BUT_NOT_GRANTED = "access.paid.but.not.granted";

    /**
     * This is a single top-level key with a hyphen and no dots.
     */
    public static final String RIGHTS_RESERVED = "rights-reserved";

    /**
     * The hyphenated "choose.tariff-selector" is a different key from CHOOSE_TARIFF
     * ("choose.tariff").
     */
    public static final String CHOOSE_TARIFF_SELECTOR = "choose.tariff-selector";

    /**
     * "Try again" error key, apart from ERROR_MESSAGE.
     */
    public static final String ERROR_MESSAGE_TRY_AGAIN = "error.message.try.again";




    /**
     * Hyphenated "client-image." prefix, shared by the next three keys.
     */
    public static final String CLIENT_IMAGE_NO_RIGHTS = "client-image.no-rights";

    /**
     * The key string is used exactly as spelled here.
     */
    public static final String CLIENT_IMAGE_UNKNOW_FILE = "client-image.unknow-file";

    public static final String CLIENT_IMAGE_ONLY_IMAGE_FILES = "client-image.only-image-files";

    /**
     * The key string is used exactly as spelled here.
     */
    public static final String CLIENT_IMAGE_CATALOG_NAME_ABCENT = "client-image.catalog-name-abcent";

    /**
     * Unlike most auth.commander keys, this one ends in a hyphenated segment. It must be written
     * with hyphens, not dots.
     */
    public static final String AUTH_COMMANDER_MAC_ADDRESS_ABCENT = "auth.commander.mac-address-abcent";

    /**
     * Hyphenated last segment, matching the other "-abcent" key above.
     */
    public static final String AUTH_COMMANDER_TARIFF_ABCENT = "auth.commander.tariff-abcent";

    /**
     * Key of a wrong tariff. It is separate from AUTH_COMMANDER_TARIFF_ABCENT, so a missing tariff
     * and a wrong one can show different text.
     */
    public static final String AUTH_COMMANDER_TARIFF_WRONG = "auth.commander.tariff-wrong";

    /**
     * The middle segment keeps the camel case "loadClientPropsWithExc". Key matching is by exact
     * string, case included.
     */
    public static final String FILE_TOOLS_LOADCLIENTPROPSWITHEXC_FILE_ERROR = "file-tools.loadClientPropsWithExc.file-error";

    /**
     * Same camel-case middle segment as above; only the last segment differs.
     */
    public static final String FILE_TOOLS_LOADCLIENTPROPSWITHEXC_CATALOG_ERROR = "file-tools.loadClientPropsWithExc.catalog-error";

    /**
     * Same "file-tools.loadClientPropsWithExc." prefix as the two keys above.
     */
    public static final String FILE_TOOLS_LOADCLIENTPROPSWITHEXC_PORTAL_ABSENT = "file-tools.loadClientPropsWithExc.portal-absent";

    /**
     * Its middle segment is "loadProperties", in camel case as written.
     */
    public static final String FILE_TOOLS_LOADPROPERTIES_FILE_NOTFOUND_ERROR = "file-tools.loadProperties.file-notfound-error";

    /**
     * Read-failure partner of the not-found key above, with the same prefix.
     */
    public static final String FILE_TOOLS_LOADPROPERTIES_FILE_READ_ERROR = "file-tools.loadProperties.file-read-error";

    /** Mandatory request parameter */
    public static final String REQUEST_PARAM_MANDATORY = "request.param.mandatory";
}
