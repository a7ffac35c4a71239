/*
 * Constant view names for the portal's page templates, plus the same names prefixed for Spring MVC
 * redirects and forwards. Controllers return these strings. The class cannot be instantiated, so
 * its only use is as a holder of these constants.
 */
package org.cyberix.portal;

public final class EView {

	/**
	 * Throwing here means even a reflective call to this constructor fails.
	 */
	private EView() {
		throw new UnsupportedOperationException();
	}

	// views

	/**
	 * Общие страницы
	 */
	public static final String VIEW_LOGIN = "login";
	/**
	 * Plain names with no prefix are rendered as templates in the current request.
	 */
	public static final String VIEW_TARIFFS = "tariffs";
	public static final String VIEW_PAYMENT = "payment";
	public static final String VIEW_SUCCESS = "success";
	public static final String VIEW_WELCOME = "welcome";
	public static final String VIEW_INDEX = "index";

	/**
	 * Info page
	 */
	public static final String VIEW_INFO = "info";

	/**
	 * Ошибки
	 */
	public static final String VIEW_ACCESS_DENIED = "access-denied";
	public static final String VIEW_ACCESS_LIMITED = "access-limited";
	public static final String VIEW_CREDIT_LIMIT = "credit-limit";
	public static final String VIEW_WIFIFIX = "wififix";
	public static final String VIEW_DISCONNECT_BRAS_SESSION = "bras-disconnect";
	public static final String VIEW_ERROR = "error";
	public static final String VIEW_REDIRECT_PAGE = "redirect-page";
	public static final String VIEW_WAIT_CALL_SMS = "wait-call-sms";
	public static final String VIEW_SESSION_EXPIRED = "session-expired";
	public static final String VIEW_OUT_OF_SERVICE = "out-of-service";
	public static final String VIEW_AUTH_ERROR = "auth-error";
	public static final String VIEW_COOKIE_DISABLED = "cookie-disabled";
	public static final String VIEW_SBERBANK = "sberbank";
	public static final String VIEW_PAYMENT_ERROR = "payment-error";

	public static final String VIEW_POLL = "poll";
	public static final String VIEW_POLL_DEMO = "poll-demo";

	/**
	 * Для быстрой аутентификации
	 */
	public static final String VIEW_QUICK_AUTH = "auth";

	/**
	 * Spring MVC treats "redirect:" as a reply telling the browser to make a new request. It
	 * treats "forward:/" as an internal dispatch within the same request.
	 */
	public static final String REDIRECT_PREFIX = "redirect:";
	public static final String FORWARD_PREFIX = "forward:/";

	/**
	 * Редиректы на страницы со спринговыми контроллерами.
	 */
	public static final String REDIRECT_TARIFFS = REDIRECT_PREFIX + VIEW_TARIFFS;
	/**
	 * These concatenate without a slash, for example "redirect:payment". The target is therefore a
	 * relative path resolved against the current URL.
	 */
	public static final String REDIRECT_PAYMENT = REDIRECT_PREFIX + VIEW_PAYMENT;
	public static final String REDIRECT_SUCCESS = REDIRECT_PREFIX + VIEW_SUCCESS;
	public static final String REDIRECT_ERROR = REDIRECT_PREFIX + VIEW_ERROR;
	public static final String REDIRECT_INDEX = REDIRECT_PREFIX + VIEW_INDEX;
	public static final String REDIRECT_AUTH = REDIRECT_PREFIX + VIEW_QUICK_AUTH;
	public static final String REDIRECT_POLL = REDIRECT_PREFIX + VIEW_POLL;

	/**
	 * Forwards give "forward:/" plus the name, for example "forward:/welcome". The request and its
	 * attributes carry over to the target.
	 */
	public static final String FORWARD_REDIRECT_PAGE = FORWARD_PREFIX + VIEW_REDIRECT_PAGE;
	public static final String FORWARD_WELCOME = FORWARD_PREFIX + VIEW_WELCOME;
	public static final String FORWARD_AUTH_ERROR = FORWARD_PREFIX + VIEW_AUTH_ERROR;
	public static final String FORWARD_SBERBANK = FORWARD_PREFIX + VIEW_SBERBANK;
	public static final String FORWARD_PAYMENT_ERROR = FORWARD_PREFIX + VIEW_PAYMENT_ERROR;

}
