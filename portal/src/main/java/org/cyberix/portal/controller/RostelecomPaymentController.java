/*
 * Runs the Rostelecom payment flow for hotspot users. rtkPayment checks the user, tariff and
 * gateway settings, builds the payment form data and stores the user's HotspotKey under a fresh
 * srcPayId in notPayedUsersCache. After paying, the user returns to /rtk-return, which renders a
 * page that polls /rtk-status; the gateway can also push a status to /confirmPayment. On an
 * accepted status, both routes call processAcceptedStatus, which takes the key out of the cache
 * and clears the user's not-paid attributes. rtkPayment must run first for a srcPayId; without its
 * cache entry, acceptance updates no user.
 */
package org.cyberix.portal.controller;

import com.github.benmanes.caffeine.cache.Cache;

import java.net.URI;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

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
import org.cyberix.portal.cache.CacheManager;
import org.cyberix.portal.commons.Statuses;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PropertyGroup;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.PaymentGatewayProperties;
import org.cyberix.portal.core.property.modules.RostelecomPaymentProperties;
import org.cyberix.portal.core.property.values.PaymentGateway;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.exception.EncodedException;
import org.cyberix.portal.exception.ErrorCode;
import org.cyberix.portal.log.AuthLogger;
import org.cyberix.portal.metrics.Status;
import org.cyberix.portal.object.HotspotKey;
import org.cyberix.portal.object.HotspotUser;
import org.cyberix.portal.object.NameDomain;
import org.cyberix.portal.object.RadiusTariff;
import org.cyberix.portal.object.RouterSession;
import org.cyberix.portal.object.rostelecom.ConfirmPaymentBody;
import org.cyberix.portal.payments.rostelecom.RostelecomConstants;
import org.cyberix.portal.payments.rostelecom.RtkPaymentStatusCodes;
import org.cyberix.portal.service.MercuryService;
import org.cyberix.portal.service.rostelecom.RostelecomPaymentGatewayService;
import org.cyberix.portal.service.rostelecom.metrics.RostelecomPaymentGatewayMetrics;
import org.cyberix.portal.tools.Convert;
import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.servlet.ModelAndView;

/**
 * Class implements methods for Rostelecom payment gateway integration
 */
@Controller
public class RostelecomPaymentController {

    /**
     * The log messages below are built in lambdas, so Log4j only evaluates them when the level is
     * enabled.
     */
    private static final Logger logger = LogManager.getFormatterLogger(RostelecomPaymentController.class);

    private final AuthLogger authLogger;
    private final UserAuthenticator authenticator;
    private final MercuryService mercuryService;
    private final PropertiesDao propertiesDao;
    private final RostelecomPaymentGatewayService paymentGatewayService;
    private final RostelecomPaymentGatewayMetrics paymentGatewayMetrics;
    /**
     * Maps srcPayId to the key of the user who started that payment. rtkPayment adds entries; they
     * are removed on acceptance or on a failed status, and put back if acceptance throws.
     */
    private final Cache<String, HotspotKey> notPayedUsersCache;
    /**
     * Last status pushed by the gateway for each srcPayId; in this class it is only written, in
     * confirmPayment.
     */
    private final Cache<String, RtkPaymentStatusCodes> confirmedPayStatusCache;

    @Autowired
    public RostelecomPaymentController(
            UserAuthenticator authenticator,
            PortalDatabase database,
            AuthLogger authLogger,
            MercuryService mercuryService,
            RostelecomPaymentGatewayService paymentGatewayService,
            RostelecomPaymentGatewayMetrics paymentGatewayMetrics,
            CacheManager cacheManager
    ) {
        this.authenticator = authenticator;
        // The properties DAO is taken from the database once and reused for every request.
        this.propertiesDao = database.getProperties();
        this.authLogger = authLogger;
        this.mercuryService = mercuryService;
        this.paymentGatewayService = paymentGatewayService;
        this.paymentGatewayMetrics = paymentGatewayMetrics;

        // Both caches are looked up by name and keyed by srcPayId.
        this.notPayedUsersCache = cacheManager.getCache("rtkNotPayedUsersBySrcPayIdCache");
        this.confirmedPayStatusCache = cacheManager.getCache("rtkConfirmedPayStatusBySrcPayIdCache");
    }

    /**
     * Form request for /rtk-payment
     * @param request HTTP request
     * @return redirect to tariff selection page or form for Rostelecom payment screen
     * @throws Exception if the user is not authenticated, the tariff price is not set or the payment URL is invalid
     */
    @RequestMapping(value = "/rtk-payment", method = RequestMethod.GET)
    @WrapRequest(loadCustomParts = true)
    public ModelAndView rtkPayment(HttpServletRequest request) throws Exception {
        HttpSession httpSession = request.getSession();
        RouterSession session = RouterSession.forHttpSession(httpSession);
        // The tariff is a session attribute and may be null; that case redirects further down
        // instead of failing.
        RadiusTariff tariff = (RadiusTariff) httpSession.getAttribute("tariff");

        String ssidName = session.getSsidName();
        String ssidDomain = session.getUserDomain();
        String clientMac = session.getUserMac();

        Portal portal = PortalLoad.getPortal(request);
        // This key (client MAC, portal name, SSID name and domain) is what processAcceptedStatus
        // later uses to find the same user.
        HotspotKey key = new HotspotKey(clientMac, portal.getName(), new NameDomain(ssidName, ssidDomain));
        HotspotUser user = authenticator.getAuthenticatedUser(key);
        // Only an already authenticated hotspot user may start a payment; otherwise the request
        // fails as forbidden and counts as a failed payment request.
        if (user == null) {
            authLogger.logFail(AuthLogger.Step.ROSTELECOM_PAYMENT, session, AuthLogger.Reason.AUTH_NO_DATA);
            paymentGatewayMetrics.incrementPaymentRequest(Status.failed);
            throw new EncodedException(ErrorCode.FORBIDDEN);
        }
        logger.debug(() -> "Initializing Rostelecom payment for user: " + user.getName() + ", key: " + key);
        if (tariff == null) {
            logger.error(() -> "Received a request to /rtk-payment, but the user has no tariff");
            paymentGatewayMetrics.incrementPaymentRequest(Status.failed);
            return new ModelAndView("redirect:/tariffs");
        }

        // NumberUtils.toFloat returns the default 0 for a null or unparsable value, so a missing
        // price, a non-numeric price and "0" all hit the check below.
        float amountInRub = NumberUtils.toFloat(tariff.getParamValue("Cyberix-Tariff-Price"), 0);
        if (amountInRub == 0) {
            logger.error(() -> "Tariff price must be greater than zero");
            paymentGatewayMetrics.incrementPaymentRequest(Status.failed);
            throw new EncodedException(ErrorCode.TARIFF_PRICE_NOT_SET, "Tariff price must be greater than zero");
        }
        Values payGWValues = propertiesDao.getProperties(org.cyberix.portal.core.property.Module.PAYMENT_GATEWAY,
                portal.getId());
        // The gateway counts as enabled only when the portal's PAYMENT_GATEWAY module names
        // ROSTELECOM; otherwise the user goes back to tariff selection.
        boolean enabled = PaymentGateway.ROSTELECOM.equals(payGWValues.get(PaymentGatewayProperties.GATEWAY));
        if (!enabled) {
            logger.warn(() -> "Received a request to /rtk-payment, but integration is not enabled");
            paymentGatewayMetrics.incrementPaymentRequest(Status.failed);
            return new ModelAndView("redirect:/tariffs");
        }
        String svcTypeId = payGWValues.get(PaymentGatewayProperties.ROSTELECOM_SVC_TYPE_ID);
        String svcNum = payGWValues.get(PaymentGatewayProperties.ROSTELECOM_SVC_NUM);

        // The ROSTELECOM_PAYMENT values are read without a portal id, unlike the per-portal
        // gateway values above.
        Values rtkPayValues = propertiesDao.getProperties(org.cyberix.portal.core.property.Module.ROSTELECOM_PAYMENT);
        String userURL = rtkPayValues.get(RostelecomPaymentProperties.ROSTELECOM_USER_URL);
        // A malformed user URL makes URIBuilder throw URISyntaxException, which leaves the method
        // through its throws clause.
        URI paymentURL = new URIBuilder(userURL).build();
        String srcSystemId = rtkPayValues.get(RostelecomPaymentProperties.ROSTELECOM_SRC_SYSTEM_ID);
        // Each request gets a new random id, so starting payment twice leaves two separate cache
        // entries for the same key.
        String srcPayId = generateSrcPayId();
        int amountInKopecks = Convert.convertRublesToKopecks(amountInRub);
        // The time uses the server's default zone, truncated to milliseconds before being
        // formatted with the gateway's timestamp format.
        ZonedDateTime zonedDateTime = Instant.now().atZone(ZoneId.systemDefault()).truncatedTo(ChronoUnit.MILLIS);
        String srcTime = RostelecomConstants.TIMESTAMP_FORMAT.format(zonedDateTime);
        // The gateway sends the user back to /rtk-return, whose handler requires a srcPayId query
        // parameter.
        String returnUrl = PortalUrlHelper.getPortalUrl(request, "/rtk-return");
        // The entry must exist before the user pays, because acceptance finds the user only
        // through it; if it is evicted first, acceptance updates nobody.
        notPayedUsersCache.put(srcPayId, key);

        // The payload has srcSystemId, srcPayId, currency "RUB", a one-element items array with
        // svcTypeId, svcNum and the kopeck amount as a string, then srcTime and urlReturn.
        JSONObject resultJson = new JSONObject();
        resultJson.put("srcSystemId", srcSystemId);
        resultJson.put("srcPayId", srcPayId);
        resultJson.put("currency", "RUB");
        JSONObject itemsObj = new JSONObject();
        itemsObj.put("svcTypeId", svcTypeId);
        itemsObj.put("svcNum", svcNum);
        itemsObj.put("amount", String.valueOf(amountInKopecks));
        JSONArray itemsArr = new JSONArray();
        itemsArr.put(itemsObj);
        resultJson.put("items", itemsArr);
        resultJson.put("srcTime", srcTime);
        resultJson.put("urlReturn", returnUrl);

        // The "rostelecom" view shows the ruble price and posts the JSON text as formParam to the
        // gateway URL.
        ModelAndView view = new ModelAndView("rostelecom");
        view.addObject("price", amountInRub);
        view.addObject("formAction", paymentURL.toString());
        view.addObject("formParam", resultJson.toString());
        logger.info(() -> "Сreate a payment request for " + user.getName() +
                " with price: " + amountInRub + ", paymentURL: " + paymentURL + ", srcPayId: " + srcPayId);
        logger.debug( () -> resultJson.toString());

        // Success is logged and counted only after every check above has passed.
        authLogger.logSuccess(AuthLogger.Step.ROSTELECOM_PAYMENT, session);
        paymentGatewayMetrics.incrementPaymentRequest(Status.success);
        return view;
    }

    /**
     * Form request for /rtk-return
     * Redirect back after payment
     * @param srcPayId payment id
     * @param request HTTP request
     * @return view that polls the payment status
     */
    @RequestMapping(value = "/rtk-return", method = RequestMethod.GET)
    @WrapRequest(loadCustomParts = true)
    public ModelAndView rtkReturn(
            @RequestParam("srcPayId") String srcPayId,
            HttpServletRequest request
    ) {
        logger.info(() -> "Redirected back after payment: " + srcPayId);

        Portal portal = PortalLoad.getPortal(request);
        // The polling timeout comes from the portal's PAYMENT_GATEWAY group, with the property's
        // default used when it is unset.
        PropertyGroup paymentPropertiesGroup = propertiesDao.getGroup(
                org.cyberix.portal.core.property.Module.PAYMENT_GATEWAY, portal.getId());
        Integer getStatusTimeout = propertiesDao.getSingleValueOrDefault(paymentPropertiesGroup,
                PaymentGatewayProperties.ROSTELECOM_GET_STATUS_TIMEOUT);

        // The srcPayId is passed to the page as received; nothing here checks that it is in the
        // cache.
        ModelAndView view = new ModelAndView("rtk-return");
        view.addObject("srcPayId", srcPayId);
        view.addObject("rostelecomGetStatusTimeout", getStatusTimeout);
        paymentGatewayMetrics.incrementRedirectedBackCount();
        return view;
    }

    /**
     * Ajax request for /rtk-status
     * Get the payment status. If the payment is accepted, changes the user's account
     * @param srcPayId payment id
     * @return payment status and action
     */
    @RequestMapping(value = "/rtk-status", method = RequestMethod.GET,
            produces = "application/json;charset=UTF-8")
    @ResponseBody
    @WrapRequest(loadCustomParts = true)
    public String rtkPaymentStatus(@RequestParam("srcPayId") String srcPayId) {
        JSONObject replyBody = new JSONObject();
        try {
            // Any exception thrown here or while handling the status is caught below and answered
            // with "waiting".
            RtkPaymentStatusCodes statusCode = paymentGatewayService.getPaymentStatus(srcPayId);
            paymentGatewayMetrics.incrementPaymentStatus(statusCode);
            // ACCEPTED updates the user and tells the page to authorize; ACCEPTING and ABANDONING
            // both report "accepting" so the page keeps polling; any other code reports
            // "abandoned".
            switch (statusCode) {
                case PAY_STATUS_ACCEPTED:
                    // If this throws, the key has been put back in the cache and the reply becomes
                    // "waiting", so a later poll retries acceptance.
                    processAcceptedStatus(srcPayId);
                    replyBody.put(Statuses.STATUS.getValue(),
                            RtkPaymentStatusCodes.PAY_STATUS_ACCEPTED.getCyberixStatus());
                    replyBody.put("action", "authorize");
                    break;
                case PAY_STATUS_ACCEPTING:
                case PAY_STATUS_ABANDONING:
                    replyBody.put(Statuses.STATUS.getValue(),
                            RtkPaymentStatusCodes.PAY_STATUS_ACCEPTING.getCyberixStatus());
                    break;
                default:
                    // Dropping the entry means a later accepted status for this srcPayId no longer
                    // updates the user.
                    notPayedUsersCache.invalidate(srcPayId);
                    replyBody.put(Statuses.STATUS.getValue(),
                            RtkPaymentStatusCodes.PAY_STATUS_ABANDONED.getCyberixStatus());
            }
        } catch (HttpStatusCodeException hsce) {
            logger.error(hsce.getMessage());
            replyBody.put(Statuses.STATUS.getValue(), Statuses.WAITING.getValue());
            /* If there was an error, return status "waiting" */
            paymentGatewayMetrics.incrementPaymentStatusRequest(Status.failed);
            return replyBody.toString();
        } catch (Exception e) {
            logger.error(e);
            replyBody.put(Statuses.STATUS.getValue(), Statuses.WAITING.getValue());
            /* There was an unexpected error, return status "waiting" */
            paymentGatewayMetrics.incrementPaymentStatusRequest(Status.failed);
            return replyBody.toString();
        }
        paymentGatewayMetrics.incrementPaymentStatusRequest(Status.success);
        return replyBody.toString();
    }

    @PostMapping(value = "/confirmPayment",
            produces = "application/json;charset=UTF-8", consumes = "application/json;charset=UTF-8")
    public ResponseEntity<String> confirmPayment(@RequestBody ConfirmPaymentBody confirmPaymentBody) {
        // A null srcPayId or payStatus throws NullPointerException, which the CyberixException
        // handler below does not catch, so no reqStatus 0 is sent then.
        String srcPayId = Objects.requireNonNull(confirmPaymentBody.getSrcPayId());
        Short payStatus = confirmPaymentBody.getPayStatus();
        try {
            RtkPaymentStatusCodes rtkPaymentStatus = RtkPaymentStatusCodes.valueOf(payStatus.shortValue());
            logger.info(() -> "Received status " + rtkPaymentStatus.name()
                    + " for payment with id: " + srcPayId);
            paymentGatewayMetrics.incrementConfirmedPaymentByCode(rtkPaymentStatus);
            // Every pushed status is recorded, not only accepted ones.
            confirmedPayStatusCache.put(srcPayId, rtkPaymentStatus);
            if (RtkPaymentStatusCodes.PAY_STATUS_ACCEPTED == rtkPaymentStatus) {
                // Polling and this push share the acceptance step; whichever comes first takes the
                // cache entry, and the other finds none and does nothing.
                processAcceptedStatus(srcPayId);
            }
        } catch (CyberixException e) {
            // The failure is only logged; the gateway still gets reqStatus 0.
            logger.error(() -> "Failed to confirm user payed state by id: " + srcPayId, e);
        }
        /* The confirmation is always acknowledged with reqStatus 0 */
        return ResponseEntity.ok(new JSONObject().put("reqStatus", 0).toString());
    }

    private void processAcceptedStatus(String srcPayId) throws CyberixException {
        logger.info(() -> "Payment accepted: " + srcPayId);
        // Removing through the ConcurrentMap view takes the entry atomically, so with concurrent
        // polling and confirmation only one caller gets the key and updates the user.
        HotspotKey acceptedKey = notPayedUsersCache.asMap().remove(srcPayId);
        if (acceptedKey != null) {
            try {
                HotspotUser acceptedUser = authenticator.getAuthenticatedUser(acceptedKey);
                setUserPayedState(acceptedUser);
            } catch (CyberixException e) {
                // The key is restored before rethrowing so a later status check or confirmation
                // can retry the update.
                notPayedUsersCache.put(srcPayId, acceptedKey);
                throw e;
            }
        }
    }

    /**
     * Generates a new payment id
     * @return Payment id. A random UUID string
     */
    @NotNull
    private static String generateSrcPayId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Sets the user's paid state. If the user has not paid yet, then change the account.
     * @param payedUser pending user object
     * @throws CyberixException if attributes can't be removed
     */
    private void setUserPayedState(HotspotUser payedUser) throws CyberixException {
        // A user who is no longer authenticated (null) or has already paid is left unchanged, so a
        // repeated acceptance does no harm.
        if (payedUser == null || !payedUser.hasNotPaid()) {
            return;
        }
        String userName = payedUser.getName();
        String userDomain = payedUser.getSsidDomain();
        logger.info(() -> "Setting user payed state for " + userName + "@" + userDomain);
        List<String> toRemove = Arrays.asList("Cyberix-User-Deactivated", "Cyberix-Hotspot-Not-Payed");
        // The attributes are removed before the user is fetched again, so the fetched item already
        // reflects the paid state.
        mercuryService.removeAttributes(userName, userDomain, toRemove);
        payedUser.setUserItem(mercuryService.retrieveUser(userName, userDomain));
        // The refreshed user is handed back to the authenticator so the session sees the paid
        // state.
        authenticator.updateAuthenticatedUser(payedUser);
    }
}
