/*
 * Serves the card-payment flow for a tariff through the Sberbank gateway in three steps tied
 * together by the HTTP session. The tariff stored under the session attribute "tariff" drives a
 * price page. A second handler registers an order with the gateway's register.do endpoint, stores
 * it as an unpaid payment and sends the browser to the returned form URL. The gateway sends the
 * browser back to /sberbank-return with an orderId, where the order status is fetched with
 * getOrderStatusExtended.do; on success the user's unpaid attributes are removed and the payment
 * is confirmed. Both gateway calls read the credentials and environment from the portal's
 * payment-gateway properties.
 */
package org.cyberix.portal.controller;

import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.http.client.utils.URIBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.app.pipeline.WrapRequest;
import org.cyberix.portal.app.pipeline.stages.PortalLoad;
import org.cyberix.portal.app.util.PortalUrlHelper;
import org.cyberix.portal.auth.UserAuthenticator;
import org.cyberix.portal.auth.useragent.UserAgentParser;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.PaymentGatewayProperties;
import org.cyberix.portal.core.property.values.PaymentGateway;
import org.cyberix.portal.core.property.values.SberbankEnvironment;
import org.cyberix.portal.core.resource.LinkName;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.database.dao.SberbankPaymentsDao;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.exception.EncodedException;
import org.cyberix.portal.exception.ErrorCode;
import org.cyberix.portal.log.AuthLogger;
import org.cyberix.portal.object.HotspotKey;
import org.cyberix.portal.object.HotspotUser;
import org.cyberix.portal.object.NameDomain;
import org.cyberix.portal.object.RadiusTariff;
import org.cyberix.portal.object.RouterSession;
import org.cyberix.portal.payments.sberbank.SberbankOrderStatusResponse;
import org.cyberix.portal.payments.sberbank.SberbankRegisterResponse;
import org.cyberix.portal.service.MercuryService;
import org.cyberix.portal.tools.Convert;
import org.cyberix.portal.tools.LocaleUtils;
import org.cyberix.portal.tools.ServletTools;
import org.cyberix.portal.web.commons.MessageService;
import org.jetbrains.annotations.NotNull;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class SberbankController {

    /**
     * Formatter logger, so the messages below use %s placeholders rather than {} ones.
     */
    private static final Logger logger = LogManager.getFormatterLogger(SberbankController.class);

    /**
     * Number of digits in the random suffix that generateOrderNumber appends to the clock value.
     */
    private static final int ORDER_NUMBER_RANDOM_PART_LENGTH = 4;

    private final RestTemplate restTemplate;
    private final AuthLogger authLogger;
    private final UserAgentParser userAgentParser;

    private final MercuryService mercuryService;
    private final SberbankPaymentsDao sberbankPaymentsDao;
    private final PropertiesDao propertiesDao;
    private final UserAuthenticator authenticator;

    /**
     * Resolves the two DAOs from the database once; the other collaborators are kept as given.
     */
    public SberbankController(PortalDatabase database,
                              UserAuthenticator authenticator,
                              MercuryService mercuryService,
                              AuthLogger authLogger,
                              RestTemplate restTemplate,
                              UserAgentParser userAgentParser) {

        this.propertiesDao = database.getProperties();
        this.sberbankPaymentsDao = database.getSberbankPayments();

        this.authenticator = authenticator;
        this.mercuryService = mercuryService;
        this.authLogger = authLogger;
        this.restTemplate = restTemplate;
        this.userAgentParser = userAgentParser;
    }

    /**
     * Shows the price page for the tariff chosen earlier in the session. Without a tariff in the
     * session the user goes back to /tariffs.
     */
    @RequestMapping(value = "/sberbank")
    @WrapRequest(loadCustomParts = true)
    public ModelAndView sberbankPage(HttpServletRequest request) {
        Portal portal = PortalLoad.getPortal(request);

        HttpSession httpSession = request.getSession();
        RadiusTariff tariff = (RadiusTariff) httpSession.getAttribute("tariff");

        if (tariff == null) {
            logger.debug("Got request to /sberbank but the user has no tariff");
            return new ModelAndView("redirect:/tariffs");
        }

        // A missing or unparsable Cyberix-Tariff-Price shows as 0 here; unlike the payment
        // handler, this page does not reject a zero price.
        float amount = NumberUtils.toFloat(tariff.getParamValue("Cyberix-Tariff-Price"), 0);

        ModelAndView view = new ModelAndView("sberbank");
        view.addObject("price", amount);
        view.addObject("customContentUrl", ServletTools.getPortalResourcePath(portal, LinkName.DATA_SHARING_DESCRIPTION, LocaleUtils.getCurrent()));
        return view;
    }

    /**
     * Registers a new gateway order and redirects to the gateway's payment form. It needs three
     * things: an authenticated hotspot user for the session's MAC, portal and SSID; the Sberbank
     * gateway selected for the portal; and a tariff in the session. If any of them is missing, the
     * user is sent to /tariffs.
     */
    @RequestMapping(value = "/sberbank-payment")
    @WrapRequest(loadCustomParts = true)
    public ModelAndView sberbankRedirect(HttpServletRequest request) throws Exception {
        Portal portal = PortalLoad.getPortal(request);

        HttpSession httpSession = request.getSession();
        RouterSession session = RouterSession.forHttpSession(httpSession);
        RadiusTariff tariff = (RadiusTariff) httpSession.getAttribute("tariff");

        String ssidName = session.getSsidName();
        String ssidDomain = session.getUserDomain();
        String clientMac = session.getUserMac();
        String portalName = portal.getName();

        // The lookup key combines the client MAC, portal name and SSID name and domain, so the
        // same device on another SSID or portal counts as a different user.
        HotspotKey key = new HotspotKey(clientMac, portalName, new NameDomain(ssidName, ssidDomain));
        HotspotUser user = authenticator.getAuthenticatedUser(key);

        if (user == null) {
            logger.debug("An unknown user has requested /sberbank-payment, redirecting them to /tariffs");
            return new ModelAndView("redirect:/tariffs");
        }

        logger.debug("Initializing Sberbank payment for user %s (key: %s)", user.getName(), key);

        Values values = propertiesDao.getProperties(org.cyberix.portal.core.property.Module.PAYMENT_GATEWAY, portal.getId());
        boolean enabled = values.getOrDefault(PaymentGatewayProperties.GATEWAY)
                .equals(PaymentGateway.SBERBANK);

        // The tariff check comes after the user lookup, so a missing tariff is only noticed for an
        // authenticated user.
        if (!enabled || tariff == null) {
            logger.debug("Got request to /sberbank-payment, but it's either not enabled or the user has no tariff");
            return new ModelAndView("redirect:/tariffs");
        }

        float amount = NumberUtils.toFloat(tariff.getParamValue("Cyberix-Tariff-Price"), 0);
        // Zero covers both an explicit price of 0 and a missing or unparsable price, since toFloat
        // falls back to 0.
        if (amount == 0) {
            throw new EncodedException(ErrorCode.TARIFF_PRICE_NOT_SET, "Tariff price must be greater than zero");
        }

        String username = values.get(PaymentGatewayProperties.SBERBANK_USERNAME);
        String password = values.get(PaymentGatewayProperties.SBERBANK_PASSWORD);
        // Username and password may be null here, but a missing environment fails at once because
        // its root URL is needed to build the endpoint.
        SberbankEnvironment environment = Objects.requireNonNull(
                values.get(PaymentGatewayProperties.SBERBANK_ENVIRONMENT),
                "Sberbank environment can't be null");

        URI registerUri = new URIBuilder(environment.getRootUrl())
                .setPath("/payment/rest/register.do")
                .build();

        // The amount is sent as the whole number returned by Convert.convertRublesToKopecks, not
        // as the float price.
        int amountMajor = Convert.convertRublesToKopecks(amount);
        Locale locale = LocaleUtils.getCurrent().toLocale();

        String userAgent = request.getHeader("User-Agent");
        UserAgentParser.Capabilities detectionResult = userAgentParser.parse(userAgent);
        // Picks the gateway's DESKTOP or MOBILE page layout from the User-Agent header.
        boolean isDesktop = detectionResult.isDesktop();

        // The same URL is used as returnUrl and failUrl, so both a paid and a failed attempt land
        // on /sberbank-return, which decides the outcome by asking the gateway for the order
        // status.
        String returnUrl = PortalUrlHelper.getPortalUrl(request, "/sberbank-return");
        // The order number is generated locally and stored together with the gateway's orderId, so
        // each visit creates a new order even for the same tariff.
        String orderNumber = generateOrderNumber();

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

        MultiValueMap<String, String> map = new LinkedMultiValueMap<>();
        map.add("userName", username);
        map.add("password", password);
        map.add("returnUrl", returnUrl);
        map.add("failUrl", returnUrl);
        map.add("amount", String.valueOf(amountMajor));
        map.add("language", locale.toLanguageTag());
        map.add("pageView", isDesktop ? "DESKTOP" : "MOBILE");
        map.add("orderNumber", orderNumber);

        HttpEntity<MultiValueMap<String, String>> httpRequest = new HttpEntity<>(map, headers);

        // The password is left out of the logged parameters
        Map<String, String> loggedParams = map.toSingleValueMap();
        loggedParams.remove("password");
        logger.debug("Sending request to Sberbank: %s", loggedParams);

        SberbankRegisterResponse response = restTemplate.postForObject(registerUri, httpRequest,
                SberbankRegisterResponse.class);
        ModelAndView view;

        logger.debug("Response from Sberbank received: %s", response);

        // A positive errorCode means the gateway refused the registration; then no payment is
        // stored and the user is sent to the error page with a generic hint.
        if (response.getErrorCode() > 0) {
            logger.error("Sberbank request finished with code %s (%s)", response.getErrorCode(),
                    response.getErrorMessage());

            view = new ModelAndView("redirect:/error");
            view.addObject("hint", MessageService.getMessage("error.message"));

            authLogger.logFail(AuthLogger.Step.SBERBANK_REDIRECT, session, AuthLogger.Reason.SBERBANK_ERROR);
        } else {
            String orderId = response.getOrderId();
            String formUrl = response.getFormUrl();

            // The payment is stored as unpaid only after a successful registration;
            // /sberbank-return later accepts only orderIds that match such a record for the same
            // user name.
            sberbankPaymentsDao.createPayment(orderNumber, orderId, user.getName(), portal, tariff.getCode(), amount);

            logger.debug("Sberbank order registered with order id: %s (order number: %s)", orderId, orderNumber);
            authLogger.logSuccess(AuthLogger.Step.SBERBANK_REDIRECT, session, user);

            // The gateway's form URL becomes an external redirect target.
            view = new ModelAndView("redirect:" + formUrl);
        }

        return view;
    }

    /**
     * Handles the browser's return from the gateway. The checks run in order. An unknown user is
     * sent to /success. An orderId that is missing, or has no unpaid payment for this user, is a
     * bad request. A portal without the Sberbank gateway selected is forbidden.
     */
    @RequestMapping(value = "/sberbank-return")
    @WrapRequest(loadCustomParts = true)
    public ModelAndView sberbankReturn(HttpServletRequest request,
                                       @RequestParam(value = "orderId", required = false) String orderId) throws Exception {
        Portal portal = PortalLoad.getPortal(request);

        HttpSession httpSession = request.getSession();
        RouterSession session = RouterSession.forHttpSession(httpSession);

        String ssidName = session.getSsidName();
        String ssidDomain = session.getUserDomain();
        String clientMac = session.getUserMac();
        String portalName = portal.getName();

        HotspotKey key = new HotspotKey(clientMac, portalName, new NameDomain(ssidName, ssidDomain));
        HotspotUser user = authenticator.getAuthenticatedUser(key);
        Locale locale = LocaleUtils.getCurrent().toLocale();

        if (user == null) {
            logger.debug("An unknown user has requested /sberbank-return, redirecting them to /success");
            return new ModelAndView("redirect:/success");
        }

        // unpaidPaymentExists ties the orderId to the current user's name, so a foreign or already
        // confirmed order is rejected before the gateway is called.
        if (orderId == null || !sberbankPaymentsDao.unpaidPaymentExists(orderId, user.getName())) {
            logger.warn("Got unknown, empty, another user's or paid order id: %s", orderId);
            throw new EncodedException(ErrorCode.BAD_REQUEST);
        }

        Values values = propertiesDao.getProperties(org.cyberix.portal.core.property.Module.PAYMENT_GATEWAY, portal.getId());
        boolean enabled = values.getOrDefault(PaymentGatewayProperties.GATEWAY)
                .equals(PaymentGateway.SBERBANK);
        if (!enabled) {
            logger.warn("Got request to /sberbank-return, but the service is disabled");
            throw new EncodedException(ErrorCode.FORBIDDEN);
        }

        logger.debug("Handling Sberbank-return for user %s (key: %s)", user.getName(), key);

        String username = values.get(PaymentGatewayProperties.SBERBANK_USERNAME);
        String password = values.get(PaymentGatewayProperties.SBERBANK_PASSWORD);
        SberbankEnvironment environment = Objects.requireNonNull(
                values.get(PaymentGatewayProperties.SBERBANK_ENVIRONMENT),
                "Sberbank environment can't be null");

        URI checkOrderUri = new URIBuilder(environment.getRootUrl())
                .setPath("/payment/rest/getOrderStatusExtended.do")
                .build();

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

        MultiValueMap<String, String> map = new LinkedMultiValueMap<>();
        map.add("userName", username);
        map.add("password", password);
        map.add("orderId", orderId);
        map.add("language", locale.toLanguageTag());

        HttpEntity<MultiValueMap<String, String>> httpRequest = new HttpEntity<>(map, headers);

        // The password is left out of the logged parameters
        Map<String, String> loggedParams = map.toSingleValueMap();
        loggedParams.remove("password");
        logger.debug("Sending request to Sberbank: %s", loggedParams);

        SberbankOrderStatusResponse response = restTemplate.postForObject(checkOrderUri, httpRequest,
                SberbankOrderStatusResponse.class);

        logger.debug("Response from Sberbank received: %s", response);

        Integer actionCode = response.getActionCode();

        // Only an actionCode of exactly 0 counts as paid; a missing actionCode is treated as a
        // failed payment.
        if (actionCode != null && actionCode == 0) {
            try {
                // The user is updated before the payment is confirmed. If modifyRadiusUser throws,
                // the payment stays unpaid and the same orderId still passes the unpaid check on a
                // later return.
                modifyRadiusUser(user);
                sberbankPaymentsDao.confirmPayment(orderId);

                logger.debug("Sberbank payment confirmed with order id: %s", orderId);
                authLogger.logSuccess(AuthLogger.Step.SBERBANK_RETURN, session, user);

                ModelAndView view = new ModelAndView("redirect:/success");
                view.addObject("action", "authorize");

                return view;
            } catch (CyberixException e) {
                logger.error("Failed to update user", e);

                ModelAndView view = new ModelAndView("redirect:/error");
                view.addObject("hint", MessageService.getMessage("error.message"));
                return view;
            }
        } else {
            logger.error("Payment with order id %s wasn't successful: %s", orderId, response);

            String errorMessage;
            Integer errorCode = response.getErrorCode();
            // With an errorCode of 0 the status request itself succeeded, so the reason for the
            // failed payment comes from actionCodeDescription; otherwise the gateway's
            // errorMessage describes the request error.
            if (errorCode != null && errorCode == 0) {
                errorMessage = response.getActionCodeDescription();
            } else {
                errorMessage = response.getErrorMessage();
            }

            authLogger.logFail(AuthLogger.Step.SBERBANK_RETURN, session, user, AuthLogger.Reason.SBERBANK_ERROR);

            String message = MessageService.getMessage("payment.error", errorMessage);
            // Forwards rather than redirects, so the errorMessage model object reaches
            // /payment-error within the same request instead of going through the URL.
            ModelAndView view = new ModelAndView("forward:/payment-error");
            view.addObject("errorMessage", message);
            return view;
        }
    }

    /**
     * Clears the unpaid state of a user who has not paid yet, and does nothing for any other user.
     * It removes the Cyberix-User-Deactivated and Cyberix-Hotspot-Not-Payed attributes, then
     * reloads the user item and stores the updated user with the authenticator. Reloading after
     * the removal keeps the stored user in line with the attributes that remain for later lookups
     * by hotspot key.
     */
    private void modifyRadiusUser(HotspotUser user)
            throws CyberixException {
        if (user.hasNotPaid()) {
            List<String> toRemove = Arrays.asList("Cyberix-User-Deactivated", "Cyberix-Hotspot-Not-Payed");

            mercuryService.removeAttributes(user.getName(), user.getSsidDomain(), toRemove);

            user.setUserItem(mercuryService.retrieveUser(user.getName(), user.getSsidDomain()));
            authenticator.updateAuthenticatedUser(user);
        }
    }

    /**
     * Builds an order number from the current milliseconds followed by a random four-digit part.
     * With a length of 4, startFrom is 10^3 = 1000 and nextInt(1000, 9999) returns 1000 to 9998,
     * since the upper bound is exclusive, so the suffix always has four digits. Two orders created
     * in the same millisecond repeat only if their random parts match.
     */
    private static @NotNull String generateOrderNumber() {
        int startFrom = (int) Math.pow(10, ORDER_NUMBER_RANDOM_PART_LENGTH - 1);
        int randomPart = ThreadLocalRandom.current().nextInt(startFrom, startFrom * 10 - 1);
        return String.valueOf(System.currentTimeMillis()) + randomPart;
    }
}
