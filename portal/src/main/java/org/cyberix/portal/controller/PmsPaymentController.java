/*
 * Handles the PMS payment step of a hotspot login. The /pms request finds the user already
 * authenticated for this client MAC, portal and SSID, and converts the price of the session's
 * tariff into kopeks. When the portal's config enables PMS login, it charges the PMS account whose
 * credentials are kept in the HTTP session. After a successful charge, the user's unpaid
 * attributes are removed through mercuryService, the stored user is refreshed, and the client is
 * redirected to the success page. The session must already hold the tariff, and also the PMS
 * credentials when PMS login is enabled.
 */
package org.cyberix.portal.controller;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.app.pipeline.WrapRequest;
import org.cyberix.portal.app.pipeline.stages.PortalLoad;
import org.cyberix.portal.auth.UserAuthenticator;
import org.cyberix.portal.commons.Statuses;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.ConfigProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.exception.EncodedException;
import org.cyberix.portal.exception.ErrorCode;
import org.cyberix.portal.exception.TedResponseException;
import org.cyberix.portal.log.AuthLogger;
import org.cyberix.portal.object.HotspotKey;
import org.cyberix.portal.object.HotspotUser;
import org.cyberix.portal.object.NameDomain;
import org.cyberix.portal.object.RadiusTariff;
import org.cyberix.portal.object.RouterSession;
import org.cyberix.portal.radius.RadiusParam;
import org.cyberix.portal.service.MercuryService;
import org.cyberix.portal.service.TedService;
import org.cyberix.portal.web.commons.MessageService;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class PmsPaymentController {

    private static final Logger logger = LogManager.getFormatterLogger(PmsPaymentController.class);

    /**
     * Matches a run of digits, optionally followed by dot-separated digit groups. toKopek uses
     * only the first such run, so "150.5 RUB" yields "150.5".
     */
    private static final Pattern RUB_PATTERN = Pattern.compile("\\d+(\\.+\\d+)*");

    private final UserAuthenticator authenticator;
    private final PropertiesDao propertiesDao;
    private final AuthLogger authLogger;
    private final TedService tedService;
    private final MercuryService mercuryService;

    public PmsPaymentController(UserAuthenticator authenticator,
                                PortalDatabase database,
                                AuthLogger authLogger,
                                TedService tedService,
                                MercuryService mercuryService) {
        this.authenticator = authenticator;
        // Only the properties DAO is kept from the database; it supplies the per-portal config
        // that pmsRedirect reads.
        this.propertiesDao = database.getProperties();
        this.authLogger = authLogger;
        this.tedService = tedService;
        this.mercuryService = mercuryService;
    }

    /**
     * Converts a ruble price string to whole kopeks, returned as a decimal string. The first
     * numeric run is scaled to two places, truncating rather than rounding, and then multiplied by
     * 100. For example, "9.999" becomes 9.99 and then "999". A null input, or one with no digits,
     * gives "0".
     */
    public static String toKopek(String tariffPrice) {
        if (tariffPrice == null) return "0";
        Matcher matcher = RUB_PATTERN.matcher(tariffPrice);
        if (!matcher.find()) {
            return "0";
        }

        return NumberUtils.toScaledBigDecimal(matcher.group(), 2, RoundingMode.DOWN)
                .multiply(BigDecimal.valueOf(100))
                .toBigInteger()
                .toString();
    }

    @RequestMapping("/pms")
    @WrapRequest(loadCustomParts = true)
    public ModelAndView pmsRedirect(HttpServletRequest request) {
        Portal portal = PortalLoad.getPortal(request);
        HttpSession httpSession = request.getSession();
        String pmsLogin = (String) httpSession.getAttribute("pmsLogin");
        String pmsPassword = (String) httpSession.getAttribute("pmsPassword");

        RouterSession session = RouterSession.forHttpSession(httpSession);
        RadiusTariff tariff = (RadiusTariff)httpSession.getAttribute("tariff");

        String ssidName = session.getSsidName();
        String ssidDomain = session.getUserDomain();
        String clientMac = session.getUserMac();

        // find the user data
        HotspotKey key = new HotspotKey(clientMac, portal.getName(), new NameDomain(ssidName, ssidDomain));
        // The client must already have passed authentication for this MAC, portal and SSID;
        // otherwise the payment is refused as forbidden and logged as missing auth data.
        HotspotUser user = authenticator.getAuthenticatedUser(key);
        if (user == null) {
            authLogger.logFail(AuthLogger.Step.PAYMENT, session, AuthLogger.Reason.AUTH_NO_DATA);
            throw new EncodedException(ErrorCode.FORBIDDEN);
        }

        if (tariff == null) {
            authLogger.logFail(AuthLogger.Step.PAYMENT, session, AuthLogger.Reason.AUTH_NO_DATA);
            throw new EncodedException(ErrorCode.FORBIDDEN);
        }

        // A tariff without this parameter is charged as "0" kopeks.
        RadiusParam price = tariff.getParam("Cyberix-Tariff-Price");

        String tariffPrice = "0";
        if (price != null) {
            tariffPrice = price.getValue();
        }
        tariffPrice = toKopek(tariffPrice);

        Values portalConfig = propertiesDao.getProperties(
                org.cyberix.portal.core.property.Module.VP_CONFIG, portal.getId());

        // When PMS login is disabled for this portal, no charge is made and the request falls
        // through to the index redirect.
        boolean pmsEnabled = portalConfig.getOrDefault(ConfigProperties.PMS_LOGIN_ENABLED);
        if (pmsEnabled) {
            // Missing credentials throw a NullPointerException here, before tedService is called.
            Objects.requireNonNull(pmsLogin, "pmsLogin was null");
            Objects.requireNonNull(pmsPassword, "pmsPassword was null");

            Statuses tedResponse = tedService.chargePmsUser(pmsLogin, pmsPassword, ssidDomain,
                    tariff.getCode(), tariffPrice);

            // Any status other than FAIL counts as a successful charge.
            if (Statuses.FAIL.equals(tedResponse)) {
                throw new TedResponseException();
            } else {
                try {
                    // This runs only after tedService has returned a non-FAIL status. A
                    // CyberixException from the update is caught below and turned into an error
                    // redirect, not propagated.
                    modifyRadiusUser(user);

                    logger.debug(() -> "PMS user: " + pmsLogin + "payed for tariff: " + tariff.getCode());

                    authLogger.logSuccess(AuthLogger.Step.PAYMENT, session);
                    ModelAndView view = new ModelAndView("redirect:/success");
                    // Because this is a redirect view, the model attribute is sent on to /success
                    // as the action=authorize request parameter.
                    view.addObject("action", "authorize");

                    return view;

                } catch (CyberixException e) {
                    logger.error(() -> "Failed to update user: " + pmsLogin + "; with code: "
                            + e.getCode() + "; Message: " + e.getMessage());
                    ModelAndView view = new ModelAndView("redirect:/error");
                    view.addObject("hint", MessageService.getMessage("error.message"));

                    return view;
                }
            }
        }

        return new ModelAndView("redirect:/index");
    }

    /**
     * Clears the unpaid state of a user. It removes the deactivation and not-paid attributes
     * stored under the user's name and SSID domain, reloads the user item from mercuryService, and
     * stores the refreshed user through the authenticator. Users for whom hasNotPaid is false are
     * left untouched.
     */
    private void modifyRadiusUser(HotspotUser user) throws CyberixException {
        if (user.hasNotPaid()) {
            List<String> toRemove = Arrays.asList("Cyberix-User-Deactivated", "Cyberix-Hotspot-Not-Payed");
            mercuryService.removeAttributes(user.getName(), user.getSsidDomain(), toRemove);

            // The reload comes after the removal, so the stored user item reflects the attributes
            // that mercuryService now holds.
            user.setUserItem(mercuryService.retrieveUser(user.getName(), user.getSsidDomain()));
            authenticator.updateAuthenticatedUser(user);
        }
    }
}
