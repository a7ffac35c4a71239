package org.cyberix.portal.controller;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.app.pipeline.WrapRequest;
import org.cyberix.portal.app.pipeline.stages.PortalLoad;
import org.cyberix.portal.app.storage.TariffStorage;
import org.cyberix.portal.auth.MacStorage;
import org.cyberix.portal.auth.UserAuthenticator;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PropertyGroup;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.modules.ConfigProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.exception.EncodedException;
import org.cyberix.portal.exception.ErrorCode;
import org.cyberix.portal.exception.SessionLimitExceedException;
import org.cyberix.portal.log.AuthLogger;
import org.cyberix.portal.object.HotspotKey;
import org.cyberix.portal.object.HotspotUser;
import org.cyberix.portal.object.MercuryAttribute;
import org.cyberix.portal.object.MercuryTariff;
import org.cyberix.portal.object.MercuryUser;
import org.cyberix.portal.object.NameDomain;
import org.cyberix.portal.object.RadiusTariff;
import org.cyberix.portal.object.RouterSession;
import org.cyberix.portal.radius.RadiusParam;
import org.cyberix.portal.service.MercuryService;
import org.cyberix.portal.storage.TariffCacheProxy;
import org.cyberix.portal.web.commons.MessageService;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller handles single user's tariffs chosen and|or assigned
 */
@Controller
public class PageTariffsController {

    /**
     * Formatter logger. Debug messages are passed as suppliers, so they are only built when debug
     * is enabled.
     */
    private static final Logger logger = LogManager.getFormatterLogger(PageTariffsController.class);

    /**
     * Authenticator provides user's identity
     */
    private final UserAuthenticator authenticator;

    /**
     * Provides tariff items by code.
     */
    private final TariffCacheProxy tariffCacheProxy;

    /**
     * Provides tariffs available for the portal and session.
     */
    private final TariffStorage tariffStorage;

    /**
     * Global configuration and properties
     */
    private final PropertiesDao propertiesDao;

    /**
     * Businesses services
     */
    private final MercuryService mercuryService;

    /**
     * Storages
     */
    private final MacStorage macStorage;

    /**
     * Services
     */
    private final AuthLogger authLogger;

    /**
     * @param authenticator   Contextual user authenticator
     * @param authLogger      Authentication logger holds all log suffixes
     */
    public PageTariffsController(
            UserAuthenticator authenticator,
            TariffCacheProxy tariffCacheProxy,
            TariffStorage tariffStorage,
            MercuryService mercuryService,
            MacStorage macStorage,
            PortalDatabase portalDatabase,
            AuthLogger authLogger) {
        this.authenticator = authenticator;
        this.tariffCacheProxy = tariffCacheProxy;
        this.tariffStorage = tariffStorage;
        this.mercuryService = mercuryService;
        this.macStorage = macStorage;
        this.propertiesDao = portalDatabase.getProperties();
        this.authLogger = authLogger;
    }

    /**
     * Prepare tariffs page for GET request.
     * <p>
     * Single tariff for the account proceeds to PAYMENT or SUCCESS page with {@link #useTariff}.
     * <p>
     * Apply current tariff if tariffs rewrite is not allowed proceeds to PAYMENT or SUCCESS page with {@link #useTariff}.
     * <p>
     * Otherwise display available tariffs for the user's decision.
     */
    @RequestMapping("/tariffs")
    @WrapRequest(loadCustomParts = true)
    public ModelAndView tariffsPage(HttpServletRequest request) {

        HttpSession session = request.getSession();

        RouterSession router = RouterSession.forHttpSession(session);
        Portal portal = PortalLoad.getPortal(request);

        // Get user Id to check authentication
        NameDomain ssid = new NameDomain(
                router.getSsidName(),
                router.getUserDomain()
        );
        HotspotKey key = new HotspotKey(router.getUserMac(), portal.getName(), ssid);
        HotspotUser user = authenticator.getAuthenticatedUser(key);

        // Without an authenticated user, the tariffs step is still logged as passed and the flow
        // continues to the success redirect.
        if (Objects.isNull(user)) {
            // User is not authenticated - proceed to the success redirect.
            // Also need to log as a successfully passed step
            authLogger.logSuccess(AuthLogger.Step.TARIFFS, router);
            return new ModelAndView("redirect:/success").addObject("action", "success-redirect");
        }

        // Get list of available tariffs for session
        logger.debug(() -> "Look for tariffs for session " + router);
        List<RadiusTariff> availableTariffs = tariffStorage.getTariffs(portal, router, user);

        // Exactly one available tariff is applied without asking. hasOtherTariffs is false, so a
        // payment page links back to index.
        if (availableTariffs.size() == 1) {
            // Use a single available tariff
            RadiusTariff tariff = availableTariffs.get(0);
            logger.debug(() -> "Success found single tariff for " + router + ": " + tariff.getCode());

            // Log auth success
            authLogger.logSuccess(AuthLogger.Step.TARIFFS, router);

            // Store in user session
            session.setAttribute("tariff", tariff);

            return useTariff(tariff, user, false, session);
        }

        // A user without a user item gets "", which only matches a tariff whose code is empty.
        String currentTariffCode = Optional.ofNullable(user.getUserItem()).map(MercuryUser::getTariffCode).orElse("");

        // Check if rewriting tariff is allowed by portal properties
        PropertyGroup configGroup = propertiesDao.getGroup(Module.VP_CONFIG, portal.getId());
        boolean helpEnabled = propertiesDao.getSingleValueOrDefault(configGroup, ConfigProperties.HELP_ENABLED);
        boolean rewriteTariffAllowed = propertiesDao.getSingleValueOrDefault(configGroup, ConfigProperties.REWRITE_TARIFF_ALLOWED);

        // noauto=true is the back link the payment page gets when other tariffs exist. It forces
        // the selection list even when rewriting is not allowed.
        boolean noauto = BooleanUtils.toBoolean(request.getParameter("noauto"));

        // When rewriting is not allowed, the user's current tariff is reapplied if it is still
        // available. If it is not, the selection list is shown.
        if (!rewriteTariffAllowed && !noauto) {
            RadiusTariff currentTariff = availableTariffs.stream()
                    .filter(t -> currentTariffCode.equals(t.getCode()))
                    .findFirst().orElse(null);

            if (currentTariff != null) {

                // Log authentication success
                authLogger.logSuccess(AuthLogger.Step.TARIFFS, router);

                session.setAttribute("tariff", currentTariff);

                // Use tariff (selected by default)
                return useTariff(currentTariff, user, true, session);
            }
        }

        // build model and return view to decide a tariff

        // Only codes and names of available tariffs
        Map<String, String> tariffs = availableTariffs.stream()
                .collect(Collectors.toMap(RadiusTariff::getCode, RadiusTariff::getLabel));

        ModelAndView view = new ModelAndView("tariffs");
        view.addObject("currentTariffCode", currentTariffCode);
        view.addObject("tariffs", tariffs);
        view.addObject("helpEnabled", helpEnabled);

        // Log success
        authLogger.logSuccess(AuthLogger.Step.TARIFFS, router);
        return view;
    }

    /**
     * Set provided tariff 'tariffCode' to the user from request
     *
     * @param tariffCode Requested tariff code
     * @return ModelAndView for next user navigation
     */
    @RequestMapping("/use-tariff")
    @WrapRequest
    public ModelAndView selectTariff(HttpServletRequest request, @RequestParam("tariff_code") final String tariffCode) {
        Portal portal = PortalLoad.getPortal(request);
        // Get user from authenticator
        HttpSession session = request.getSession();
        RouterSession router = RouterSession.forHttpSession(session);
        NameDomain ssid = new NameDomain(
                router.getSsidName(),
                router.getUserDomain()
        );
        HotspotKey key = new HotspotKey(router.getUserMac(), router.getPortalName(), ssid);
        HotspotUser user = authenticator.getAuthenticatedUser(key);
        // A request without an authenticated user is rejected with FORBIDDEN instead of being
        // redirected.
        if (Objects.isNull(user)) {
            authLogger.logFail(AuthLogger.Step.TARIFFS_SELECT, session, AuthLogger.Reason.AUTH_NO_DATA);
            throw new EncodedException(ErrorCode.FORBIDDEN);
        }

        // Find tariff by code among the tariffs available for the session
        RadiusTariff tariff = tariffStorage.getTariffs(portal, router, user).stream()
                .filter(t -> tariffCode.equals(t.getCode()))
                .findFirst().orElse(null);

        if (tariff != null) {
            // The available count of tariffs
            Integer availableTariffsCount = tariffStorage.getAvailableTariffsCount(portal);
            session.setAttribute("tariff", tariff);
            // Other tariffs count as existing when the portal has more than one, and this decides
            // the payment page's back link.
            return useTariff(tariff, user, availableTariffsCount > 1, session);
        } else {
            // Return another page if tariff has not been found
            ModelAndView view = new ModelAndView("redirect:/tariffs");
            view.addObject("hint", MessageService.getMessage("get.password.wrong.tariff.selected"));
            return view;
        }
    }

    /**
     * Set selected tariff to radius user and redirect to PAYMENT page if payment is required for the tariff
     * or to SUCCESS page otherwise.
     *
     * @param radiusTariff   Selected tariff
     * @param user Adapting radius user
     * @return ModelAndView
     */
    private ModelAndView useTariff(final RadiusTariff radiusTariff, final HotspotUser user, final boolean hasOtherTariffs, final HttpSession session) {

        // Use this to identify payment status
        RadiusParam tariffPrice = radiusTariff.getParam("Cyberix-Tariff-Price");

        boolean userPaid = !user.hasNotPaid();
        // A priced tariff requires payment when its Cyberix-Tariff-Price parameter has a non-null
        // value.
        boolean paymentRequired = tariffPrice != null && tariffPrice.getValue() != null;

        MercuryTariff tariffItem = user.getTariffItem();
        if (tariffItem != null) {
            MercuryAttribute userState = user.getReplyAttr("Cyberix-User-State");
            if (userState != null) {
                // Payment is waived only when the user has a tariff item, a User-State reply
                // attribute, has paid, and the state is non-zero. A state of "1" waives it. A
                // non-numeric state parses to 0 and changes nothing.
                if (!paymentRequired || userPaid) {
                    // A paid user with a non-zero state needs no payment
                    int state = NumberUtils.toInt(userState.getValue(), 0);
                    if (state != 0 && userPaid) {
                        paymentRequired = false;
                    }
                }
            }
        }

        // Adapt user's tariff to selected tariff
        try {
            setTariffForRadiusUser(radiusTariff, user);
        } catch (CyberixException e) {
            logger.error("Failed to change tariff", e);
            authLogger.logFail(AuthLogger.Step.TARIFFS_USE, session, AuthLogger.Reason.TARIFF_SET_FAIL);
            ModelAndView view = new ModelAndView("redirect:/error");
            // Error hint
            view.addObject("hint", MessageService.getMessage("error.message"));
            return view;
        }

        // Checking user session number
        try {
            authenticator.checkSimultaneousUse(user);
        } catch (SessionLimitExceedException e) {
            macStorage.removeMac(user.getHotspotKey());
            authenticator.forgetMac(user.getHotspotKey());
            // Error hint
            ModelAndView view = new ModelAndView("redirect:/index");
            view.addObject("hint", MessageService.getMessage("auth.commander.account.session.expired"));
            authLogger.logFail(AuthLogger.Step.TARIFFS_USE, session, AuthLogger.Reason.SESSION_EXPIRED);
            return view;
        }

        if (paymentRequired) {
            ModelAndView view = new ModelAndView("redirect:/payment");
            // The noauto back link stops the tariffs page from reapplying the tariff and bouncing
            // straight back to payment.
            if (hasOtherTariffs) {
                view.addObject("ref", "/cyberix_portal/tariffs?noauto=true");
            } else {
                view.addObject("ref", "/cyberix_portal/index");
            }
            // Log success
            authLogger.logSuccess(AuthLogger.Step.TARIFFS_USE, session);
            return view;
        } else {
            ModelAndView view = new ModelAndView("redirect:/success");
            // The success page then takes the authorize action, not success-redirect.
            view.addObject("action", "authorize");
            // Log success
            authLogger.logSuccess(AuthLogger.Step.TARIFFS_USE, session);
            return view;
        }
    }

    /**
     * Extend user with tariff attributes and link to user in the session.
     * <p>
     * Remember, low-level radius user data has to be invalidated by new configured params so repeated 'read' is performed in any case.
     *
     * @param tariff   Tariff to apply.
     * @param user User to adapt to the tariff.
     * @throws CyberixException   Business logic exception
     */
    private void setTariffForRadiusUser(final RadiusTariff tariff, final HotspotUser user) throws CyberixException {
        try {
            mercuryService.setTariff(user.getName(), user.getSsidDomain(), tariff.getCode());
            RadiusParam param = tariff.getParam("Cyberix-Tariff-Price");
            String price = param == null ? null : param.getValue();

            List<String> toRemove = new ArrayList<>();

            // An inactive user loses the inactive flag. The deactivated flag is dropped too, but
            // only if the user has paid.
            if (user.isInactive()) {
                // Remove inactive attribute from the user
                toRemove.add("Cyberix-Hotspot-Inactive");

                // If user has paid remove cyberix-user-deactivated
                if (!user.hasNotPaid()) {
                    toRemove.add("Cyberix-User-Deactivated");
                }
            }

            // A free tariff for an unpaid user clears both not-paid and deactivated. The contains
            // check keeps the removal list free of duplicates.
            if (price == null && user.hasNotPaid()) {
                // Remove Hotspot-Not-Payed attribute from the user
                toRemove.add("Cyberix-Hotspot-Not-Payed");
                // Remove Deactivated attribute too unless it is already listed
                if (!toRemove.contains("Cyberix-User-Deactivated")) {
                    toRemove.add("Cyberix-User-Deactivated");
                }
            }

            // A priced tariff for an unpaid user gets Deactivated as a check item ("==") and
            // Not-Payed as a reply item ("="). The edited Mercury user replaces the authenticated
            // user and keeps the old tariff item.
            if (price != null && user.hasNotPaid()) {
                // Add Deactivated and Hotspot-Not-Payed attributes to the user
                List<MercuryAttribute> attrs = new ArrayList<>(2);
                attrs.add(new MercuryAttribute("Cyberix-User-Deactivated", "==", "true"));
                attrs.add(new MercuryAttribute("Cyberix-Hotspot-Not-Payed", "=", "true"));

                MercuryUser mercuryUser = mercuryService.editUser(user.getName(), user.getSsidDomain(), attrs);
                HotspotUser newUser = new HotspotUser(user.getHotspotKey(), mercuryUser);
                newUser.setTariffItem(user.getTariffItem());
                this.authenticator.updateAuthenticatedUser(newUser);
            }

            if (!toRemove.isEmpty()) {
                // Attributes are removed from the local user and the authenticated copy first,
                // then in Mercury.
                toRemove.forEach(user::removeCheckAttr);
                this.authenticator.updateAuthenticatedUser(user);

                mercuryService.removeAttributes(user.getName(), user.getSsidDomain(), toRemove);
            }

            // Invalidation comes before the re-read, as the method doc requires, so the user item
            // reflects the edits above.
            mercuryService.invalidateUser(user.getName(), user.getSsidDomain());
            // Replace tariff item of the user with target 'tariff'
            user.setTariffItem(tariffCacheProxy.getTariff(tariff.getCode()));
            // Replace user item of the user with updated 'user'
            user.setUserItem(mercuryService.retrieveUser(user.getName(), user.getSsidDomain()));
            authenticator.updateAuthenticatedUser(user);

        } catch (Exception e) {
            // Re-throw business exception
            throw new CyberixException(e);
        }
    }
}
