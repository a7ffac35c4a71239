/*
 * Handles the credit-limit step. The credit-limit page is rendered on a direct GET or in place of
 * any CreditLimitException raised elsewhere, and a POST handles the user's choice to continue past
 * it. The POST branches on router type: BRAS sessions ask PCRF to reinitialise the personal
 * service and redirect to /success or /error. Hotspot sessions re-authenticate by MAC, flag the
 * user in Mercury when needed and redirect to /tariffs, else to /index. Each outcome is recorded
 * through AuthLogger against the router session kept in the HTTP session.
 */
package org.cyberix.portal.controller;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.app.Router;
import org.cyberix.portal.app.pipeline.WrapRequest;
import org.cyberix.portal.app.pipeline.stages.PortalLoad;
import org.cyberix.portal.auth.UserAuthenticator;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.core.resource.LinkName;
import org.cyberix.portal.exception.CreditLimitException;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.log.AuthLogger;
import org.cyberix.portal.object.BrasSession;
import org.cyberix.portal.object.HotspotKey;
import org.cyberix.portal.object.HotspotUser;
import org.cyberix.portal.object.MercuryAttribute;
import org.cyberix.portal.object.MercuryUser;
import org.cyberix.portal.object.NameDomain;
import org.cyberix.portal.object.RouterSession;
import org.cyberix.portal.service.MercuryService;
import org.cyberix.portal.service.PcrfService;
import org.cyberix.portal.tools.LocaleUtils;
import org.cyberix.portal.tools.ServletTools;
import org.cyberix.portal.web.commons.MessageService;
import org.cyberix.softwlc.pcrf.client.model.Reply;
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
@ControllerAdvice
@Order(Ordered.HIGHEST_PRECEDENCE)
public class PageCreditLimitController {

    /**
     * Formatter logger, so the messages below use printf-style %s placeholders.
     */
    private static final Logger logger = LogManager.getFormatterLogger(PageCreditLimitController.class);

    private final UserAuthenticator authenticator;
    private final MercuryService mercuryService;
    private final AuthLogger authLogger;
    private final PcrfService pcrfService;

    public PageCreditLimitController(
            UserAuthenticator authenticator,
            PcrfService pcrfService,
            MercuryService mercuryService,
            AuthLogger authLogger)
    {
        this.authenticator = authenticator;
        this.pcrfService = pcrfService;
        this.mercuryService = mercuryService;
        this.authLogger = authLogger;
    }

    /**
     * handleCreditLimit also calls this directly, so the CREDIT_LIMIT success is logged whether
     * the page is reached by URL or by exception.
     */
    @RequestMapping(value = "/credit-limit", method = RequestMethod.GET)
    @WrapRequest(loadCustomParts = true, performChecks = false)
    public ModelAndView creditLimitPage(HttpServletRequest request)
    {
        Portal portal = PortalLoad.getPortal(request);
        ModelAndView view = new ModelAndView("credit-limit");
        PortalLanguage lang = LocaleUtils.getCurrent();
        view.addObject("creditLimitHtml", ServletTools.getPortalResourcePath(
                portal, LinkName.PAGE_CREDIT_LIMIT, lang));

        authLogger.logSuccess(AuthLogger.Step.CREDIT_LIMIT, request.getSession());
        return view;
    }


    /**
     * Highest precedence puts this handler ahead of PageErrorController's catch-all. A
     * CreditLimitException from any controller therefore renders the credit-limit page in the
     * original response instead of a redirect.
     */
    @ExceptionHandler(CreditLimitException.class)
    @WrapRequest(loadCustomParts = true, performChecks = false)
    public ModelAndView handleCreditLimit(HttpServletRequest request, CreditLimitException exception)
    {
        RouterSession session = RouterSession.forHttpSession(request.getSession());
        logger.debug("Credit limit for UserName: %s, UserMac: %s, Ssid: %s, message: %s",
                session.getUserName(), session.getUserMac(),
                session.getSsidName(), exception.getMessage()
        );
        return creditLimitPage(request);
    }


    /**
     * Target of the continue button on the credit-limit page; the press is logged before any
     * branching.
     */
    @RequestMapping(value = "/session-over", method = RequestMethod.POST)
    @WrapRequest(performChecks = false)
    public ModelAndView sessionOver(
            HttpSession httpSession,
            HttpServletRequest request,
            HttpServletResponse response)
    {
        RouterSession session = RouterSession.forHttpSession(httpSession);
        authLogger.logSuccess(AuthLogger.Step.CREDIT_LIMIT_CONTINUE_BTN, session);
        // The cast below relies on sessions for a BRAS router being BrasSession instances.
        if (session.getRouter() == Router.BRAS) {
            BrasSession brasSession = (BrasSession) session;
            String sessionId = brasSession.getSessionId();
            String nasIp = brasSession.getRouterIp();
            String vrf = brasSession.getVrf();
            Reply reply;
            // An CyberixException from PCRF is recorded as a failed step and rethrown unchecked, so
            // it reaches the generic Exception handler and the error page.
            try {
                // Only session id, VRF and NAS IP are passed; the remaining three arguments are
                // null.
                reply = pcrfService.reinitPersonalService(sessionId, vrf, nasIp, null, null, null);
            } catch (CyberixException e) {
                authLogger.logFail(AuthLogger.Step.CREDIT_LIMIT, session, AuthLogger.Reason.PCRF_ERROR);
                throw new RuntimeException(e);
            }

            ModelAndView view;
            // Any reply code other than PCRF success counts as failure. For example, a code of 7
            // looks up message key pcrf.error.7, with the whole args value filling placeholder {0}
            // only.
            if (PcrfErrorCode.success.getCode() == reply.getCode()) {
                logger.debug("Redirect to page /success for sessionId %s, nasIp %s, vrf %s",
                        sessionId, nasIp, vrf);

                // Model values become query parameters:
                // /success?action=success-redirect&hint=credit-limit.
                view = new ModelAndView("redirect:/success");
                view.addObject("action", "success-redirect")
                        .addObject("hint", "credit-limit");
            } else {
                logger.debug("Redirect to page /error for sessionId %s, nasIp %s, vrf %s",
                        sessionId, nasIp, vrf);

                String errMsg = MessageService.getMessage("pcrf.error." + reply.getCode(),
                        new Object[]{reply.getArgs()});
                // The localized error text itself travels as the hint query parameter.
                view = new ModelAndView("redirect:/error").addObject("hint", errMsg);
            }
            // Both PCRF outcomes log the step as a success; only a thrown CyberixException logs a
            // failure.
            authLogger.logSuccess(AuthLogger.Step.CREDIT_LIMIT, session);
            return view;
        }

        // Обработка 'continue' для WI-FI hotspot
        String clientMac = session.getUserMac();
        String clientLogin = session.getUserName();
        String ssidName = session.getSsidName();
        String ssidDomain = session.getUserDomain();
        String portalName = session.getPortalName();
        String nasMac = session.getRouterMac();

        // The key identifies the client device by MAC within this portal and SSID (name plus
        // domain).
        HotspotKey hotspotKey = new HotspotKey(clientMac, portalName, new NameDomain(ssidName, ssidDomain));
        final String attribute = "X-Cyberix-CP-Cyberix-User-State";
        // Added before authentication, so the header is on the /tariffs and /index redirects
        // alike.
        response.addHeader(attribute, "0");
        try {
            // authenticateMac may return null or throw CyberixException. Either case, or a name
            // that differs from the session login, falls through to /index.
            HotspotUser user = authenticator.authenticateMac(request, hotspotKey, nasMac);
            if (user != null && clientLogin != null && clientLogin.equals(user.getName()))
            {
                // The Mercury record is edited with the two attributes only when the user is not
                // yet flagged as not paid. The returned record then goes to
                // updateAuthenticatedUser.
                if (!user.hasNotPaid()) {
                    List<MercuryAttribute> attrs = new ArrayList<>(2);
                    attrs.add(new MercuryAttribute("Cyberix-User-Deactivated", "==", "true"));
                    attrs.add(new MercuryAttribute("Cyberix-Hotspot-Not-Payed", "=", "true"));

                    MercuryUser mercuryUser = mercuryService.editUser(
                            user.getName(),
                            user.getSsidDomain(),
                            attrs);

                    authenticator.updateAuthenticatedUser(new HotspotUser(user.getHotspotKey(), mercuryUser));
                }
                logger.debug("Redirecting user '%s' to /tariffs", clientLogin);
                authLogger.logSuccess(AuthLogger.Step.CREDIT_LIMIT, session);
                return new ModelAndView("redirect:/tariffs");
            }
        } catch (CyberixException ee) {
            logger.info("Failed auth by mac: %s, %s", clientMac, ee.getMessage());
            authLogger.logFail(AuthLogger.Step.CREDIT_LIMIT, session, AuthLogger.Reason.AUTH_MAC_FAIL);
        }

        // Reached when MAC authentication failed, returned no user, or matched a different login.
        logger.debug("Redirect on page for user %s: /index", clientLogin);
        authLogger.logSuccess(AuthLogger.Step.CREDIT_LIMIT, session);
        return new ModelAndView("redirect:/index");
    }
}
