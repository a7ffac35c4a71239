/*
 * Collects the shared constants of the constructor application: AAA attribute names, NBI result
 * codes, page paths, validation patterns and the session, request, AJAX and cookie keys. The
 * constructor throws, so the class is only a holder of static values. SSO_LOGOUT_NAME is used
 * alone by the logout handler, while SSO_LOGOUT_PATH is the same name with a leading slash.
 */
package org.cyberix.portal.admin;

import java.util.regex.Pattern;

/**
 *  Констаты для ePC.
 */

public final class EpcCons {

	 /**
	  * Throwing also stops instances created by reflection.
	  */
	 private EpcCons() {
		throw new UnsupportedOperationException();
	 }

	// AAA:
	public static final String PRT_CYBERIX_TARIFF_PORTAL_ONLY = "Cyberix-Tariff-Portal-Only";
	public static final String PRT_CYBERIX_TARIFF_BRAS = "Cyberix-Tariff-Bras";
	public static final String PRT_CYBERIX_TARIFF_ENTERPRISE = "Cyberix-Tariff-Enterprise";
	public static final String PRT_CYBERIX_TARIFF_PRICE = "Cyberix-Tariff-Price";
	public static final String NBI_METHOD_ALLOWED = "Cyberix-NBI-Method-Allowed";
	/**
	 * An NBI result of 0 means success and 551 means unauthorized. Compare them with equals, since
	 * these are Integer objects.
	 */
	public static final Integer NBI_SUCCESS = 0;
	public static final Integer NBI_UNAUTHORIZED = 551;

	// pages:
	public static final String PAGE_START = "/index.jsp";
	public static final String PAGE_LOGIN = "/login.htm";
	public static final String PAGE_403 = "/403.htm";
	public static final String LOCAL_LOGIN = "/local_auth";
	public static final String SSO_LOGIN = "/sso";
	public static final String SSO_LOGOUT_NAME = "sso_logout";
	/**
	 * This resolves to "/sso_logout".
	 */
	public static final String SSO_LOGOUT_PATH = "/" + SSO_LOGOUT_NAME;

	// captcha:
	public static final int MAX_CAPTCHA_LENGTH = 8;

	// patterns:
	public static final String PORTAL_NAME_PATTERN = "^[\\w-]{1}([ \\w-]{0,30}[\\w-]{1})?$"; // регулярка для модалки создания портала
	public static final String LANG_ALL = "all"; // на домашней странице все языки
	/**
	 * There are three alternatives. The first is a name of letters, digits, dots, "*" or "-" that
	 * ends in a dot and a letter-or-"*" suffix, as in "*.example.com". The second is a string that
	 * starts with "*". The third is letters and digits around a "*", as in "mail*".
	 */
	public static final Pattern EMAIL_DOMAIN_PATTERN = Pattern.compile(
		"^[a-zA-Z0-9.*-]+\\.[a-zA-Z*]+$|^\\*|[a-zA-Z0-9]*\\*[a-zA-Z0-9]*\\*?$"); // для валидации e-mail доменов

	// session:
    public static final String SESSION_ERROR = "error";
    public static final String SESSION_WARNING = "warning";
    public static final String SESSION_SUCCESS = "success";
	/**
	 * Holds the portal-name filter for the home page across requests in the session.
	 */
	public static final String SESSION_PORTAL_NAME_FILTER = "portal.filter"; // фильтр названий на Домашней
	public static final String SESSION_CAPTCHA_NEEDED = "captcha.needed"; // флаг что нужно показать капчу

	// request:
	public static final String REQUEST_PORTAL_NAME = "portalName";
	public static final String REQUEST_PORTAL = "portalObject";
	public static final String REQUEST_EDIT_LANG = "editLanguage";
	public static final String REQUEST_DEMO_LANG = "demoLanguage";
	public static final String REQUEST_LANG = "lang";

	// ajax responses:
	public static final String AJAX_SUCCESS = "success";
	public static final String AJAX_ERROR = "error";
	public static final String AJAX_WARNING = "warning";

	/**
	 * The first key names a single failing field in an AJAX reply, and the second holds several.
	 */
	public static final String AJAX_ERROR_FIELD = "errorField";
	public static final String AJAX_ERROR_FIELDS = "errorFields";

	//cookieNames
	public static final String COOKIE_SESSIONID = "JSESSIONID";

	// misc:
	public static final int MAX_SCHEDULE_NAME_LENGTH = 100;

	public static final Integer SESSION_IDLE_TIME = 1800;
	public static final Integer COOKIE_AGE = 2592000;

	public static final String USER_ACTIONS_LOGGER = "UserActionsLogger";

	public static final String CUSTOM_CSS_DEFAULT_FILE_NAME = "custom-styles-default.css";
	public static final String CUSTOM_JS_DEFAULT_FILE_NAME = "custom-script-default.js";
	public static final String EMPTY_STR = "";
}
