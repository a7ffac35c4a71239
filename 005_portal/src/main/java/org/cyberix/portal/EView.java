/*
 * Gathers view names, plus their redirect and forward variants, as string constants, where each
 * variant is a prefix joined to a base name. The joins use only literals and other constants, so
 * every field here is still a compile-time constant and is copied into the classes that use it.
 */
package org.cyberix.portal;

/**
 * Contains view constants
 *
 */
public final class EView {

	/* View constants */

	public final static String VIEW_LOGIN = "login";

	public final static String VIEW_TARIFFS = "tariffs";

	public final static String VIEW_PAYMENT = "payment";

	public final static String VIEW_SUCCESS = "success";

	public final static String VIEW_WELCOME = "welcome";

	public final static String VIEW_INDEX = "index";

	public final static String VIEW_INFO = "info";

	public final static String VIEW_ACCESS_DENIED = "access-denied";
	
	public final static String VIEW_ACCESS_LIMITED = "access-limited";

	public final static String VIEW_CREDIT_LIMIT = "credit-limit";

	public final static String VIEW_WIFIFIX = "wififix";
	
	public final static String VIEW_DISCONNECT_BRAS_SESSION = "bras-disconnect";
	
	public final static String VIEW_ERROR = "error";
	
	public final static String VIEW_REDIRECT_PAGE = "redirect-page";
	
	public final static String VIEW_WAIT_CALL_SMS = "wait-call-sms";

	public final static String VIEW_SESSION_EXPIRED = "session-expired";

	public final static String VIEW_OUT_OF_SERVICE = "out-of-service";

	public final static String VIEW_AUTH_ERROR = "auth-error";
	
	public final static String VIEW_COOKIE_DISABLED = "cookie-disabled";

	public final static String VIEW_SBERBANK = "sberbank";

	public final static String VIEW_PAYMENT_ERROR = "payment-error";
	
	public final static String VIEW_QUICK_AUTH = "auth";

	/* Prefixes */
	public final static String REDIRECT_PREFIX = "redirect:";

	/**
	 * The two prefixes differ in form: a redirect name has no slash, so REDIRECT_INDEX is
	 * "redirect:index", while a forward name does, so FORWARD_WELCOME is "forward:/welcome".
	 */
	public final static String FORWARD_PREFIX = "forward:/";

	/* Redirect views */
	public final static String REDIRECT_TARIFFS = "redirect:" + VIEW_TARIFFS;

	/**
	 * The redirect and forward names repeat the prefix as a literal instead of reading
	 * REDIRECT_PREFIX or FORWARD_PREFIX. Changing a prefix constant alone therefore leaves these
	 * values as they are.
	 */
	public final static String REDIRECT_PAYMENT = "redirect:" + VIEW_PAYMENT;

	public final static String REDIRECT_SUCCESS = "redirect:" + VIEW_SUCCESS;

	public final static String REDIRECT_ERROR = "redirect:" + VIEW_ERROR;

	public final static String REDIRECT_INDEX = "redirect:" + VIEW_INDEX;

	public final static String REDIRECT_AUTH= "redirect:" + VIEW_QUICK_AUTH;

	/* Forward views */
	public final static String FORWARD_REDIRECT_PAGE = "forward:/" + VIEW_REDIRECT_PAGE;

	public final static String FORWARD_WELCOME = "forward:/" + VIEW_WELCOME;

	public final static String FORWARD_AUTH_ERROR = "forward:/" + VIEW_AUTH_ERROR;

	public final static String FORWARD_SBERBANK = "forward:/" + VIEW_SBERBANK;

	public final static String FORWARD_PAYMENT_ERROR = "forward:/" + VIEW_PAYMENT_ERROR;

	/**
	 * This uses the same guard as the model-key class: the constructor always throws, so the class
	 * serves only as a holder of static names.
	 */
	private EView() {
		throw new UnsupportedOperationException();
	}
}
