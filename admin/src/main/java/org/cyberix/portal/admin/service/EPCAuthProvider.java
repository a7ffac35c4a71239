/*
 * Checks login-form credentials through UserTools while applying throttling kept by the Prison
 * component. The client IP is checked for a block first, then the login for a captcha requirement,
 * and only then are the credentials verified. On failure authenticate returns null rather than
 * throwing, and leaves the reason in the session attributes "error" and "captcha.needed". A wrong
 * password is recorded against both the IP and the login, and a success clears both.
 */
package org.cyberix.portal.admin.service;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.admin.bean.UserBean;
import org.cyberix.portal.admin.components.prison.Prison;
import org.cyberix.portal.admin.components.prison.Sentence;
import org.cyberix.portal.admin.components.prison.Suspect;
import org.cyberix.portal.admin.exception.WrongPasswordException;
import org.cyberix.portal.admin.log.UserActionsLogger;
import org.cyberix.portal.admin.tools.UserTools;
import org.cyberix.portal.captcha.CaptchaUtils;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.tools.Convert;
import org.cyberix.portal.tools.ServletTools;
import org.jetbrains.annotations.Nullable;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Service("epcAuthProvider")
public class EPCAuthProvider implements AuthenticationProvider {

    private static final Logger logger = LogManager.getFormatterLogger(EPCAuthProvider.class);

    private final Prison prison;
    private final UserTools userTools;

    public EPCAuthProvider(Prison prison, UserTools userTools) {
        this.prison = prison;
        this.userTools = userTools;
    }

    @Override
    @Nullable
    public Authentication authenticate(final Authentication authReq) throws AuthenticationException {
        // Needs a request bound to the current thread, because currentRequestAttributes throws
        // IllegalStateException outside a request.
        HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
        // The server address is captured once, from the first request that reaches this point.
        if (UserActionsLogger.getServerIpAddress() == null){
            UserActionsLogger.setServerIpAddress(request.getLocalAddr());
        }
        HttpSession session = request.getSession();
        final String clientIp = ServletTools.getClientIpAddress(request);
        final String login = authReq.getName();
        final String pass = authReq.getCredentials().toString();
        final String captchaKey = request.getParameter("captcha_key");

        if (prison.loginAllowed(clientIp)) {
            // The captcha for this login is checked before the password. Without a valid captcha
            // key the password is not tried and no failure is recorded.
            if (prison.captchaNeeded(login)) {
                if (StringUtils.isEmpty(captchaKey)) {
                    session.setAttribute("captcha.needed", true);
                    return null;
                } else {
                    final String err = CaptchaUtils.validate(session, captchaKey);
                    if (err != null) {
                        session.setAttribute("error", MessageService.getMessage(err));
                        return null;
                    }
                }
            }
            // A blank login or a null password skips verification and falls through to return
            // null.
            if (!StringUtils.isBlank(login) && pass != null) {
                try {
                    final UserBean user = userTools.createUserBean(login, pass, clientIp);
                    // Both the IP and the login are freed, so earlier failures stop counting
                    // toward a block or a captcha.
                    prison.free(clientIp);
                    prison.free(login);
                    return new UsernamePasswordAuthenticationToken(user, pass, user.getAuthorities());
                } catch (Exception ex) {
                    session.setAttribute("error", ex.getMessage());
                    if (ex instanceof WrongPasswordException) {
                        // The IP is rechecked right after the failure is recorded. The attempt
                        // that crosses the limit therefore already gets the blocked message
                        // instead of the wrong-password text, and no captcha prompt.
                        prison.registerFailure(clientIp,login);
                        if (!prison.loginAllowed(clientIp)) {
                            blockUser(session, clientIp);
                            session.removeAttribute("captcha.needed");
                            return null;
                        }
                        if (prison.captchaNeeded(login)) {
                            session.setAttribute("captcha.needed", true);
                        }
                    } else {
                        // Only wrong passwords count toward blocking. Other errors are logged and
                        // their message is shown, with no penalty.
                        logger.error("Authentication failure: " + ex.getMessage());
                    }
                }
            }
        } else {
            blockUser(session, clientIp);
        }
        return null;
    }

    /**
     * Builds the denial message from the remaining sentence time, using 0 when the prison holds no
     * record for the IP. The time is rendered in the request locale's language.
     */
    private void blockUser(HttpSession session, String clientIp) {
        final Suspect clientPrisoner = prison.getPrisoner(clientIp);
        long timeLeft = 0;
        if (clientPrisoner != null) {
            Sentence sentence = clientPrisoner.getSentence();
            timeLeft = sentence.getTimeLeft();
        }
        session.setAttribute("error", MessageService.getMessage("index.login.denied",
                Convert.secondsToStr(timeLeft, PortalLanguage.byTag(LocaleContextHolder.getLocale().getLanguage()))));
    }

    @Override
    public boolean supports(Class<?> aClass) {
        // Matches the class exactly, so subclasses of UsernamePasswordAuthenticationToken are not
        // handled by this provider.
        return aClass.equals(UsernamePasswordAuthenticationToken.class);
    }
}
