/*
 * Holds the string names under which values are put into and read from a model map, kept as public
 * static final constants so every user spells each name the same way. Each constant is set from a
 * string literal, which makes it a compile-time constant that the Java compiler copies into every
 * class using it. A changed value therefore takes effect only in classes recompiled afterwards.
 * The class holds no state and cannot be instantiated, so it is used only through its static
 * fields.
 */
package org.cyberix.portal;

/**
 * Contains keys for view model
 *
 */
public final class EModelKey {

	
	/**
	 * Lookups match on the string value, not the field name. Renaming a field is harmless, but
	 * changing its literal breaks any reader that still uses the old text.
	 */
	public final static String LOCALE = "locale";

	public final static String VERSION = "version";

	public final static String GENERATED_CSS = "generatedCss";

	public final static String GENERATED_CSS_URL = "generatedCssUrl";

	public final static String CUSTOM_CSS_URL = "customCssUrl";

	public final static String CUSTOM_JS_URL = "customJsUrl";

	public final static String FAVICON = "favicon";

	/**
	 * Field names and values do not always match word for word: this one maps to "bgImage",
	 * CURRENT_TARIFF to "currentTariffCode" and REDIRECT_HTML to "redirectPageHtml". When tracing
	 * where an entry is read, search for the literal rather than the field name.
	 */
	public final static String BACKGROUND_IMAGE = "bgImage";

	public final static String TOP_IMAGE = "topImage";

	public final static String PROMO_IMAGE = "promoImage";

	public final static String PROMO_IMAGE_TIMEOUT = "promoImageTimeout";

	public final static String NEED_PROMO = "needPromo";

	public final static String PROMO_REDIRECT_ENABLED = "promoRedirectEnabled";

	public final static String SITE_DESCR = "siteDescr";

	public final static String SITE_TITLE = "siteTitle";

	public final static String ALLOW_COUNTRY_SELECTION = "allowCountrySelection";

	public final static String DEFAULT_COUNTRY_CODE = "defaultCountryCode";

	public final static String PREFERRED_COUNTRY_CODES = "preferredCountryCodes";

	public final static String USERNAME_REGEX = "usernameRegex";

	public final static String MESSAGE = "message";

	public final static String USE_ADDITIONAL_PARAMS = "useAdditionalParams";

	/**
	 * The USE_ and REQUIRED_ pairs for name, family and email carry a "Param" infix in their
	 * values, giving for example "useParamName" and "requiredParamName" as two separate entries.
	 */
	public final static String USE_NAME = "useParamName";

	public final static String REQUIRED_NAME = "requiredParamName";

	public final static String USE_FAMILY = "useParamFamily";

	public final static String REQUIRED_FAMILY = "requiredParamFamily";

	public final static String USE_EMAIL = "useParamEmail";

	public final static String REQUIRED_EMAIL = "requiredParamEmail";

	public final static String CAPTCHA_SRC = "captchaSrc";

	public final static String REG_ENABLED = "regEnabled";

	public final static String AUTH_ENABLED = "authEnabled";

	public final static String ALLOW_ADVERTISING = "allowAdvertising";

	public final static String FORM_ACTION = "formAction";

	public final static String TARIFFS = "tariffs";

	public final static String CURRENT_TARIFF = "currentTariffCode";

	public final static String PRICE = "price";

	public final static String LOGIN = "login";

	public final static String SSID = "ssid";
	
	public final static String DISABLE_TIMERS = "disableTimers";
	
	public final static String SITE_REDIRECT = "siteRedirect";
	
	public final static String WELCOME_HTML = "welcomeHtml";

	public final static String CLIENT_NAME = "clientName";
	
	public final static String USER_CATEGORY = "userCategory";
	
	public final static String ACCESS_DENIED_HTML = "accessDeniedHtml";
	
	public final static String ACCESS_LIMITED_HTML = "accessLimitedHtml";

	public final static String REG_FORM_TITLE_HTML = "regFormTitleHtml";

	public final static String AUTH_FORM_TITLE_HTML = "authFormTitleHtml";
	
	public final static String CREDIT_LIMIT_HTML = "creditLimitHtml";
	
	public final static String SUCCESS_HTML = "successHtml";
	
	public final static String CLIENT_MAC = "clientMac";
	
	/**
	 * This is an entry separate from CLIENT_MAC, with its own value "clientMacEsc", so a reader of
	 * one name never gets the value stored under the other.
	 */
	public final static String CLIENT_MAC_ESC = "clientMacEsc";
	
	public final static String NAS_MAC = "nasMac";
	
	public final static String CLIENT_IP = "clientIp";
	
	public final static String CLIENT_LOGIN = "clientLogin";
	
	public final static String LINK_ORIG = "linkOrig";

	public final static String LINK_LOGIN_ONLY = "linkLoginOnly";

	public final static String LINK_LOGIN = "linkLogin";
	
	public final static String DISABLE_CONTROLS = "disableControls";
	
	public final static String REDIRECT_HTML = "redirectPageHtml";

	public final static String ERROR_MESSAGE = "errorMessage";
	
	public final static String ERROR_MNEMONICS = "errorMnemonics";
	
	public final static String INBOUND_CALL = "inboundCall";
	
	public final static String OUTBOUND_CALL = "outboundCall";
	
	public final static String INBOUND_SMS = "inboundSms";
	
	public final static String OUTBOUND_SMS = "outboundSms";

	public final static String SMS_DEMO_MODE = "smsDemoMode";
	
	public final static String ESIA_LOGIN = "esiaLogin";
	
	public final static String PHONES_FOR_INBOUND = "phonesForInbound";
	
	public final static String AUTH_TYPE = "authType";
	
	public final static String HELP_ENABLED = "helpEnabled";
	
	public final static String HIDDEN_LOGIN = "hiddenLogin";
	
	public final static String PASSWORD = "password";
	
	public final static String CHECK_STATUS = "checkStatus";
	
	public final static String CHECK_STATUS_URL = "checkStatusUrl";

	public final static String NEED_REFRESH = "needRefresh";

	public final static String CUSTOM_CONTENT_URL = "customContentUrl";

	/**
	 * These four label keys all carry an "index" prefix in their values, for example
	 * "indexNameFieldLabel", which the field names leave out.
	 */
	public final static String NAME_FIELD_LABEL = "indexNameFieldLabel";
	
	public final static String PASSWORD_FIELD_LABEL = "indexPasswordFieldLabel";
	
	public final static String AUTH_BUTTON_LABEL = "indexAuthButtonLabel";
	
	public final static String REGISTER_BUTTON_LABEL = "indexRegisterButtonLabel";

	public final static String ERROR_CODE = "errorCode";

	public final static String AD_CHECKBOX_TITLE = "adCheckboxTitle";

	public final static String RESOURCE_LINKS = "resourceLinks";

	public final static String DEACTIVATED = "deactivated";
	
	public final static String FAN_ID_AUTH_ENABLED = "fanIdAuthEnabled";
	
	public final static String COOKIE_PAGE_ENABLED = "cookiePageEnabled";
	
	public final static String PORTAL_LOCALES = "portalLocales";

	public final static String SMS_ATTEMPTS_PERIOD = "smsAttemptsPeriod";
	
	public final static String VERIFICATION_WAY = "verificationWay";
	
	public final static String HINT = "hint";
	
	public final static String CODE = "code";
	
	public final static String COUNTRY = "country";

	public final static String USER_AGREEMENT_POSITION = "userAgreementPosition";

	public final static String NEED_CAPTCHA = "needCaptcha";
	
	public final static String AGE_CONFIRMATION_ENABLED = "ageConfirmEnabled";

	public final static String AGE_CONFIRMATION_REQUIRED = "ageConfirmRequired";

	public final static String AGE_CONFIRMATION_VALUE = "ageConfirmValue";

	/**
	 * Every value in this class is distinct. A new constant that reused an existing value would
	 * make two names address the same model entry, and whichever is written last would replace the
	 * other.
	 */
	public final static String COMMON_STYLE = "commonStyle";

	/**
	 * Being private, the constructor blocks creation from outside the class. The throw also stops
	 * creation from inside the class or through reflection that bypasses access checks.
	 */
	private EModelKey() {
		throw new UnsupportedOperationException();
	}
}
