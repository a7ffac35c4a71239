/*
 * Builds one text line per authentication step and writes it to the dedicated auth log. Every
 * public logSuccess and logFail overload funnels into the private log method, which reads the
 * device, network and SSID fields from a RouterSession and resolves a user name through
 * getUsername. It then appends them in a fixed order. The only shared state is authCache, which is
 * read here and never written. The Step, Reason and Status enums supply the fixed texts placed in
 * each line.
 */
package org.cyberix.portal.log;

import com.github.benmanes.caffeine.cache.Cache;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.app.Router;
import org.cyberix.portal.cache.CacheManager;
import org.cyberix.portal.object.BrasSession;
import org.cyberix.portal.object.HotspotKey;
import org.cyberix.portal.object.HotspotUser;
import org.cyberix.portal.object.RouterSession;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Component;

/**
 * Логирование аутентификации
 */
@Component
public class AuthLogger {
    /**
     * Every entry goes through this one named logger, so its output can be routed apart from
     * ordinary application logs.
     */
    private static final Logger logger = LogManager.getFormatterLogger("AuthLogger");
    /**
     * Keyed by a HotspotKey built from the current RouterSession. Only getIfPresent is called on
     * it, so a miss never loads or stores anything.
     */
    private final Cache<HotspotKey, HotspotUser> authCache;

    public AuthLogger(CacheManager cacheManager) {
        // Used only to look up a user name when the session does not carry one.
        this.authCache = cacheManager.getCache("authCache");
    }

    /**
     * No user and no reason are passed, so the name can come only from the session or from
     * authCache.
     */
    public void logSuccess(@NotNull Step step, @NotNull RouterSession routerSession) {
        log(step, Status.SUCCESS, routerSession, null, null);
    }

    /**
     * Overloads taking an HttpSession build the RouterSession from it first. Those taking a Reason
     * log its description text.
     */
    public void logSuccess(@NotNull Step step, @NotNull HttpSession session) {
        RouterSession routerSession = RouterSession.forHttpSession(session);
        log(step, Status.SUCCESS, routerSession, null, null);
    }

    /**
     * The user is consulted only after the session and authCache both give a blank name, so a
     * non-null user does not override a name already held by the session.
     */
    public void logSuccess(@NotNull Step step, @NotNull RouterSession routerSession, @Nullable HotspotUser user) {
        log(step, Status.SUCCESS, routerSession, user, null);
    }

    /**
     * The HttpSession is converted into a RouterSession on every call, and the Reason contributes
     * only its description text.
     */
    public void logFail(@NotNull Step step, @NotNull HttpSession session, @NotNull Reason reason) {
        RouterSession routerSession = RouterSession.forHttpSession(session);
        log(step, Status.FAIL, routerSession, null, reason.getDescription());
    }

    public void logFail(@NotNull Step step, @NotNull RouterSession routerSession, @NotNull Reason reason) {
        log(step, Status.FAIL, routerSession, null, reason.getDescription());
    }

    /**
     * Accepts free text, which lets a caller pass a combined text such as one built with
     * Reason.or.
     */
    public void logFail(@NotNull Step step, @NotNull HttpSession session, @NotNull String reason) {
        RouterSession routerSession = RouterSession.forHttpSession(session);
        log(step, Status.FAIL, routerSession, null, reason);
    }

    /**
     * The user only serves as the last name fallback, as in the success overload with a user.
     */
    public void logFail(@NotNull Step step, @NotNull RouterSession routerSession, @Nullable HotspotUser nullableUser, @NotNull Reason reason) {
        log(step, Status.FAIL, routerSession, nullableUser, reason.getDescription());
    }

    private void log(@NotNull Step step, @NotNull Status status, @NotNull RouterSession routerSession,
                     @Nullable HotspotUser user, @Nullable String reason) {
        Router device = routerSession.getRouter();
        String nasIp = routerSession.getRouterIp();
        String userMac = routerSession.getUserMac();
        String routerMac = routerSession.getRouterMac();
        // Both SSID variables read getSsidName, so the SSID_name field and the value written after
        // a BRAS label are the same text.
        String userSsidName = routerSession.getSsidName();
        String portalName = routerSession.getPortalName();
        String routerSsidName = routerSession.getSsidName();
        String userSsidDomain = routerSession.getUserDomain();
        String userName = getUsername(routerSession, user);
        StringBuilder logMessage = new StringBuilder();
        // The step and status are joined by a colon with no space. For example, Step.LOGIN failing
        // with Reason.LOGIN_INCORRECT starts the line as "Login-page:fail (Login incorrect)
        // device:".
        logMessage.append(step.getTitle()).append(":");
        logMessage.append(status.getTitle());
        // The reason is written only for failures. A reason passed with SUCCESS never appears.
        if (status == Status.FAIL && reason != null){
            logMessage.append(" (").append(reason).append(")");
        }
        logMessage.append(" device:").append(device.getId());
        logMessage.append(" NAS_IP:").append(nasIp);
        // Only access points add the router MAC. Other device types add neither a MAC nor the BRAS
        // block.
        if (device == Router.ACCESS_POINT)
            logMessage.append(" AP_MAC:").append(routerMac);
        else if (device == Router.BRAS) {
            // For a BRAS device the session must be a BrasSession, or this cast throws
            // ClassCastException.
            String locationType = ((BrasSession) routerSession).getLocationType();
            // The L2loc location type is written as BRAS_L2 and loc as BRAS_L3. Any other location
            // type, including null, writes no label before the SSID.
            if ("L2loc".equals(locationType)) {
                logMessage.append(" BRAS_L2:");
            } else if ("loc".equals(locationType)) {
                logMessage.append(" BRAS_L3:");
            }
            logMessage.append(routerSsidName);
        }
        logMessage.append(" SSID_name:").append(userSsidName);
        logMessage.append(" SSID_domain:").append(userSsidDomain);
        logMessage.append(" portal:").append(portalName);
        // userName is never null or blank here, because getUsername falls back to "unknown".
        logMessage.append(" user_name:").append(userName);
        logMessage.append(" user_MAC:").append(userMac);
        // Logging at the logger's own configured level means the entry is written whenever that
        // logger is enabled at all.
        logger.log(logger.getLevel(), logMessage.toString());
    }

    /**
     * The name is taken from the session first, then from authCache keyed by the session, then
     * from the restored user. If all three are blank, the result is "unknown".
     */
    private String getUsername(final RouterSession routerSession, @Nullable final HotspotUser restoredUser) {
        // The session's own name wins whenever it is not blank. Whitespace-only names count as
        // blank, so they fall through to the next source.
        String userName = routerSession.getUserName();
        if (StringUtils.isBlank(userName)) {
            // A new key object is built for each lookup, so the hit depends on HotspotKey equality
            // over the session's fields rather than on object identity.
            HotspotUser cachedUser = authCache.getIfPresent(new HotspotKey(routerSession));
            if (cachedUser != null) {
                userName = cachedUser.getName();
            }
        }
        // This check runs even after a cache hit. A cached user whose name is blank still lets the
        // restored user supply the name.
        if (StringUtils.isBlank(userName) && restoredUser != null) {
            userName = restoredUser.getName();
        }
        // For example, session name "  ", no cache entry and a null restored user give "unknown".
        return StringUtils.defaultIfBlank(userName, "unknown");
    }

    /**
     * Failure causes passed to logFail. Only the description is written, inside parentheses after
     * "fail". The constant name itself never reaches the log.
     */
    public enum Reason {
        NBI_ERROR("NBI error"),
        NGW_ERROR("NGW error"),
        PCRF_ERROR("PCRF error"),
        SATS_ERROR("SATS error"),
        MERCURY_ERROR("Mercury error"),
        SYSTEM_ERROR("System error"),

        SMS_GATE_ERROR("Sms gate error"),
        EMAIL_GATE_ERROR("Email gate error"),
        SBERBANK_ERROR("Sberbank error"),

        ESIA_ERROR("ESIA error"),
        ESIA_REQUEST_FAILED("ESIA request failed"),
        ESIA_NOT_TRUSTED("ESIA not trusted"),
        ESIA_URI_ERROR("ESIA URI syntax error"),
        ESIA_NOT_ENABLED("ESIA does not enabled"),
        ESIA_INVALID_SIGN("ESIA invalid signature"),
        ESIA_INVALID_CONF("ESIA invalid configuration"),

        BRAS_NO_SESSION("No BRAS session"),
        BRAS_ACCEPT_FAIL("BRAS accept fail"),
        BRAS_REJECT_FAIL("BRAS reject fail"),
        TARIFF_SET_FAIL("Failed to set tariff"),
        TARIFF_NOT_SELECTED("Tariff does not selected"),
        ADVERT_NOT_ALLOWED("Advert does not allowed"),
        ADVERT_NOT_AVAILABLE("Advert platform unavailable"),
        AGE_NOT_CONFIRMED("Age not confirmed"),
        AUTH_NO_DATA("No auth data"),

        AUTH_MAC_FAIL("Mac-auth fail"),
        AUTH_METHOD_FORBIDDEN("Forbidden auth method"),
        AUTH_NO_METHODS_AVAILABLE("No auth methods available"),
        CAPTCHA("Captcha incorrect"),
        ACCESS_DENIED("Access denied"),
        ACCOUNT_LOCKED("Account locked"),
        SESSION_EXPIRED("Session expired"),
        LOGIN_INCORRECT("Login incorrect"),
        PHONE_INCORRECT("Phone incorrect"),
        MISSING_PASSWORD("Missing password"),
        USER_PARAMS_INVALID("User params invalid"),
        SMS_ATTEMPTS("Sms number of attempts exceeded"),
        GET_PASSWORD_CALL_FAILED("Password not received during a call"),
        GET_PASSWORD_EMAIL_FAILED("Password not received during a email"),

        CISCO_NO_SESSION("No Cisco session"),

        ALFA_ID_URI_ERROR("Alfa ID URI syntax error"),
        ALFA_ID_ERROR("Alfa ID error"),
        ALFA_ID_REQUEST_FAILED("Alfa ID request failed"),
        ALFA_ID_DISABLED("Alfa ID disabled"),
        ALFA_ID_INVALID_CONF("Alfa ID invalid configuration"),

        SBER_ID_URI_ERROR("Sber ID URI syntax error"),
        SBER_ID_ERROR("Sber ID error"),
        SBER_ID_REQUEST_FAILED("Sber ID request failed"),
        SBER_ID_DISABLED("Sber ID disabled"),
        SBER_ID_INVALID_CONF("Sber ID invalid configuration"),
        POLLY_CLIENT_ERROR("Polly client error");

        /**
         * Set once in the constructor and never changed, so each constant always logs the same
         * text.
         */
        private final String description;

        Reason(String title) {
            this.description = title;
        }

        /**
         * Joins two descriptions for a logFail string argument, e.g. NBI_ERROR.or(NGW_ERROR) gives
         * "NBI error or NGW error".
         */
        public String or(Reason another) {
            // No space handling or deduplication is done. ACCESS_DENIED.or(ACCESS_DENIED) gives
            // "Access denied or Access denied".
            return description + " or " + another.getDescription();
        }

        /**
         * This text is written in the log line, so changing it changes what log searches match.
         */
        public String getDescription() {
            return description;
        }
    }

    /**
     * The titles are the first token of each auth log line.
     */
    public enum Step {
        /**
         * Page steps use a "-page" suffix, while button steps below name the page and the button.
         */
        TARIFFS("Tariffs-page"),
        PAYMENT("Payment-page"),
        INDEX("Index-page"),
        LOGIN("Login-page"),
        WELCOME("Welcome-page"),
        SEND_SMS("Send-sms"),
        WAIT_CALL_SMS("Wait-call-sms"),
        WAIT_EMAIL("Wait-email"),
        MOBILE_ID_WAIT("Mobile-ID-wait"),
        ESIA_AUTH("ESIA-auth"),
        ESIA_REDIRECT("ESIA-redirect"),
        ALFA_ID_AUTH("Alfa-ID-auth"),
        ALFA_ID_REDIRECT("Alfa-ID-redirect"),
        SBER_ID_AUTH("Sber-ID-auth"),
        SBER_ID_REDIRECT("Sber-ID-redirect"),
        TARIFFS_USE("Apply-tariff"),
        TARIFFS_SELECT("Select-tariff"),
        ADV_RETURN("Adv-return"),
        ADV_REDIRECT("Adv-redirect"),
        REGISTRATION("Registration"),
        AUTHENTICATION("Authentication"),
        SUCCESS_REDIRECT("Success-redirect"),
        INTERNAL_REDIRECT("Internal-redirect"),
        INTERNAL_REDIRECT_RETURN("Internal-redirect-return"),
        INDEX_PAGE_MAC_AUTH("Index-page-mac-auth"),
        SBERBANK_REDIRECT("Sberbank-redirect"),
        SBERBANK_RETURN("Sberbank-return"),
        CISCO_INDEX("Cisco-index-page"),
        CISCO_REDIRECT_TO_SWITCH("Cisco-redirect-to-switch"),
        ROSTELECOM_PAYMENT("Rostelecom-payment"),
        POLLY_REDIRECT("Polly-redirect"),
        POLLY_RETURN("Polly-return"),

        ACCESS_DENIED("Access-denied-page"),
        ACCESS_LIMITED("Access-limited-page"),
        COOKIE_DISABLED("Cookie-disabled-page"),
        SESSION_EXPIRED("Session-expired-page"),
        CREDIT_LIMIT("Credit-limit-page"),

        LOGIN_SEND_SMS_BTN("Login-page-sms-button"),
        LOGIN_PAGE_ENTER_BTN("Login-page-enter-button"),
        PMS_LOGIN_PAGE_ENTER_BTN("Pms-login-page-enter-button"),
        REGISTER_FORM_SUBMIT("Register-form-submitted"),
        WELCOME_ACCEPT_BTN("Welcome-page-accept-button"),
        CREDIT_LIMIT_CONTINUE_BTN("Credit-limit-page-continue-button");

        /**
         * Written verbatim as the first token, so a colon or space inside a title would change how
         * the line splits.
         */
        private final String title;

        Step(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }
    }

    /**
     * Private, so callers choose the status only by calling logSuccess or logFail and never pass
     * it directly.
     */
    private enum Status {
        FAIL("fail"),
        SUCCESS("success");

        private final String title;

        /**
         * The lowercase title follows the step's colon, giving tokens such as
         * "Index-page:success".
         */
        Status(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }
    }
}
