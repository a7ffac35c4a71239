/*
 * Turns the end state of the stored equipment session into an exception that stops the request.
 * preprocess reads the RouterSession from the HTTP session, casts it by router type to the
 * matching session class and checks it. A CISCO status other than -1 throws, as does an AP user
 * state of session end or a BRAS quota or wrong-session status. Any other state returns normally,
 * and no check runs when WrapRequest turns checks off. The class holds no state.
 */
package org.cyberix.portal.app.pipeline.stages;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.math.NumberUtils;
import org.cyberix.portal.app.pipeline.PreHandleStage;
import org.cyberix.portal.app.pipeline.WrapRequest;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.exception.CiscoStatusCodeException;
import org.cyberix.portal.exception.CreditLimitException;
import org.cyberix.portal.exception.PageSessionExpiredException;
import org.cyberix.portal.object.ApSession;
import org.cyberix.portal.object.BrasSession;
import org.cyberix.portal.object.CiscoSession;
import org.cyberix.portal.object.RouterSession;
import org.cyberix.portal.tools.Convert;
import org.cyberix.portal.tools.LocaleUtils;
import org.springframework.stereotype.Component;

/**
 * <p>
 * В {@code HttpSession} хранится сессия оборудования (AcccessPoint/BRAS/CISCO)
 * и в зависимости от сессии выдела проверка на состояния <br>
 * </p>
 * <p>
 * В классе описаны различые проверки состояния оборудования
 * </p>
 * <p>
 * Если для данной сессии состояние, то выкидывается ошибка: {@link CreditLimitException} {@link CiscoStatusCodeException} {@link PageSessionExpiredException}
 * </p>
 */
@Component
public class SessionStateCheck implements PreHandleStage {

    @Override
    public void preprocess(final HttpServletRequest request, final WrapRequest annotation) {
        if (!annotation.performChecks()) {
            return;
        }

        final RouterSession session = RouterSession.forHttpSession(request.getSession());
        // Each cast relies on the stored session class matching its router type; a router type not
        // listed here passes with no check.
        switch (session.getRouter()) {
            case ACCESS_POINT:
                checkApSessionState((ApSession) session);
                break;
            case BRAS:
                checkBrasSessionState((BrasSession) session);
                break;
            case CISCO:
                checkCiscoSessionState((CiscoSession) session);
                break;
        }
    }

    /**
     * Проверка кода состояния CISCO
     * @param ciscoSession - сессия CISCO
     */
    private void checkCiscoSessionState(final CiscoSession ciscoSession) {
        // -1 is the only status code treated as success; every other value throws below.
        if (ciscoSession.getStatusCode() == -1) {
            return;
        }
        final int statusCode = ciscoSession.getStatusCode();

        // Codes 1 to 5 map to their own message keys and any other code to the unknown-error key.
        // The code is also the message argument; for example, 3 gives
        // cisco.session.cannot.use.login with argument 3.
        switch (statusCode) {
            case 1:
                throw new CiscoStatusCodeException(
                        "The status code is not -1, so there is an error: " + statusCode,
                        "cisco.session.logged.in", new Object[]{statusCode}
                );
            case 2:
                throw new CiscoStatusCodeException(
                        "The status code is not -1, so there is an error: " + statusCode,
                        "cisco.session.not.configured", new Object[]{statusCode});
            case 3:
                throw new CiscoStatusCodeException(
                        "The status code is not -1, so there is an error: " + statusCode,
                        "cisco.session.cannot.use.login", new Object[]{statusCode});
            case 4:
                throw new CiscoStatusCodeException(
                        "The status code is not -1, so there is an error: " + statusCode,
                        "cisco.session.account.excluded", new Object[]{statusCode});
            case 5:
                throw new CiscoStatusCodeException(
                        "The status code is not -1, so there is an error: " + statusCode,
                        "cisco.session.incorrect.login", new Object[]{statusCode});
            default:
                throw new CiscoStatusCodeException(
                        "The status code is not -1, so there is an error: " + statusCode,
                        "cisco.session.unknown.error", new Object[]{statusCode});
        }
    }

    /**
     * Проверка AP
     * @param apSession - сессия AP
     */
    private void checkApSessionState(final ApSession apSession) {
        // Both hyphen and underscore spellings are accepted, ignoring case; any other user state
        // means the session is still running, so nothing is thrown.
        if (!apSession.getUserState().equalsIgnoreCase("session-end")
                && !apSession.getUserState().equalsIgnoreCase("session_end")) {
            return;
        }

        // An ended session with no reason or no bound cannot be described, so a generic credit
        // limit error with no message key is thrown.
        if (apSession.getEndReason() == null || apSession.getSessionBound() == null) {
            throw new CreditLimitException(
                    "Unknown reason of session: " + apSession.getEndReason(),
                    null,
                    null
            );
        }

        // NumberUtils.toLong gives 0 for a bound that is not a number, so the message shows zero
        // instead of failing.
        final long boundary = NumberUtils.toLong(apSession.getSessionBound());
        final PortalLanguage lang = LocaleUtils.getCurrent();

        // Reasons also accept both spellings. The bound is formatted as a duration in the current
        // language for time and session quotas, and as a data size for traffic.
        switch (apSession.getEndReason()) {
            case "time-over":
            case "time_over":
                throw new CreditLimitException(
                        "AP time quota exceeded",
                        "filter.worktime.expired",
                        new Object[]{Convert.secondsToStr(boundary, lang)}
                );
            case "traffic-over":
            case "traffic_over":
                throw new CreditLimitException(
                        "AP traffic quota exceeded",
                        "filter.traffic.expired",
                        new Object[]{Convert.bytesToStr(boundary)}
                );
            case "session-over":
            case "session_over":
                throw new CreditLimitException(
                        "AP session quota exceeded",
                        "filter.session.time.expired",
                        new Object[]{Convert.secondsToStr(boundary, lang)}
                );
            // An unrecognised reason still ends the request, with the same generic error and no
            // message key.
            default:
                throw new CreditLimitException(
                        "Unknown reason of session: " + apSession.getEndReason(),
                        null,
                        null
                );
        }
    }

    private void checkBrasSessionState(final BrasSession session) {
        // Only these four statuses throw; any other status lets the request through. The three
        // quota statuses become credit limit errors with no message arguments, and WRONG_SESSION
        // is treated as an expired page.
        switch (session.getStatus()) {
            case TIME_EXCEEDED:
                throw new CreditLimitException(
                        "PCRF time quota exceeded",
                        "bras.quota.time.exceeded",
                        null
                );
            case VOLUME_EXCEEDED:
                throw new CreditLimitException(
                        "PCRF volume quota exceeded",
                        "bras.quota.volume.exceeded",
                        null
                );
            case BOTH_QUOTA_EXCEEDED:
                throw new CreditLimitException(
                        "PCRF both quota exceeded",
                        "bras.quota.both.exceeded",
                        null
                );
            case WRONG_SESSION:
                throw new PageSessionExpiredException();
        }
    }
}
