/*
 * Runs the welcome step of the hotspot portal for a device whose router session is stored in the
 * HTTP session. Each handler first finds the user, either in the authenticator cache or, for
 * authorized sessions, in MAC storage. Accepting checks default access by the user's phone. It
 * then sends authorized BRAS sessions to an advert tariff change or a PCRF accept, and sends all
 * others to polling. Rejecting clears the MAC binding under the same session-derived key that the
 * lookup uses. Authorized BRAS sessions additionally get a PCRF reject before their HTTP session
 * ends. Whether the welcome page is shown at all depends on a per-portal config flag.
 */
package org.cyberix.portal.controller;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.app.Router;
import org.cyberix.portal.app.pipeline.WrapRequest;
import org.cyberix.portal.app.pipeline.stages.PortalLoad;
import org.cyberix.portal.app.util.AccessListService;
import org.cyberix.portal.app.util.InternalRedirectProvider;
import org.cyberix.portal.app.util.PortalUrlHelper;
import org.cyberix.portal.auth.MacStorage;
import org.cyberix.portal.auth.UserAuthenticator;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.core.PropertyGroup;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.AdvertProperties;
import org.cyberix.portal.core.property.modules.ConfigProperties;
import org.cyberix.portal.core.resource.LinkName;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.exception.AccessLimitedException;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.exception.EncodedException;
import org.cyberix.portal.exception.ErrorCode;
import org.cyberix.portal.exception.InternalServerErrorException;
import org.cyberix.portal.log.AuthLogger;
import org.cyberix.portal.object.BrasSession;
import org.cyberix.portal.object.HotspotKey;
import org.cyberix.portal.object.HotspotUser;
import org.cyberix.portal.object.MercuryAttribute;
import org.cyberix.portal.object.MercuryUser;
import org.cyberix.portal.object.RouterSession;
import org.cyberix.portal.object.VerificationWay;
import org.cyberix.portal.service.MercuryService;
import org.cyberix.portal.service.PcrfService;
import org.cyberix.portal.tools.LocaleUtils;
import org.cyberix.portal.tools.ServletTools;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * Handles the welcome step after a device is authenticated. Accepting leads to polling or a BRAS
 * accept. Rejecting drops the device's stored MAC binding.
 */
@Controller
public class PageWelcomeController {
	/**
	 * A formatter logger, so messages use printf-style placeholders such as the %s in
	 * checkUserLock.
	 */
	private static final Logger logger = LogManager.getFormatterLogger(PageWelcomeController.class);

	private final AuthLogger authLogger;
	private final MacStorage macStorage;
	private final UserAuthenticator authenticator;
	private final AccessListService accessListService;
	private final String globalRedirectUrl;
	private final InternalRedirectProvider internalRedirectProvider;
	private final PropertiesDao propertiesDao;
	private final MercuryService mercuryService;
	private final PcrfService pcrfService;

	public PageWelcomeController(PcrfService pcrfService, MacStorage macStorage, UserAuthenticator authenticator,
								 AccessListService accessListService, PortalUrlHelper portalUrlHelper,
								 PortalDatabase database, MercuryService mercuryService, AuthLogger authLogger,
								 InternalRedirectProvider internalRedirectProvider) {
		this.authLogger = authLogger;
		this.macStorage = macStorage;
		this.pcrfService = pcrfService;
		this.authenticator = authenticator;
		this.accessListService = accessListService;
		// Read once at construction, so a later change of the default redirect URL is not seen
		// until the controller is created again.
		this.globalRedirectUrl = portalUrlHelper.getDefaultRedirectUrl();
		this.propertiesDao = database.getProperties();
		this.mercuryService = mercuryService;
		this.internalRedirectProvider = internalRedirectProvider;
	}

	@RequestMapping(value = "/welcome", method = RequestMethod.GET)
	@WrapRequest(loadCustomParts = true)
	public ModelAndView welcome(HttpServletRequest request) {
		// Builds the router session from the HTTP session, so it reflects whatever earlier portal
		// steps stored there.
		RouterSession session = RouterSession.forHttpSession(request.getSession());
		HotspotUser hotspotUser = getOrUpdateAccountByMac(request, session);
		// A user without an account item cannot fill the page, so it is treated like an unknown
		// device.
		if (hotspotUser == null || hotspotUser.getUserItem() == null) {
			// Calls the reject handler directly in this same request, so the MAC binding is
			// cleared and its view is returned without a client redirect.
			return rejectWelcome(request);
		}
		// Runs before any config is read, so a deactivated user gets AccessLimitedException
		// instead of a welcome page or an accept.
		checkUserLock(hotspotUser);

		MercuryUser mercuryUser = hotspotUser.getUserItem();

		Portal portal = PortalLoad.getPortal(request);
		// The group is read per portal id, and an unset WELCOME_ENABLED falls back to its property
		// default.
		PropertyGroup configGroup = propertiesDao.getGroup(org.cyberix.portal.core.property.Module.VP_CONFIG,
				portal.getId());
		boolean welcomeEnabled = propertiesDao.getSingleValueOrDefault(configGroup, ConfigProperties.WELCOME_ENABLED);
		if (welcomeEnabled) {
			return getWelcomePage(request, mercuryUser);
		} else {
			// With the welcome page off, acceptWelcome runs at once and looks the user up again
			// through getOrUpdateAccountByMac.
			return acceptWelcome(request);
		}
	}

	@RequestMapping("/welcome-reject")
	@WrapRequest
	public ModelAndView rejectWelcome(HttpServletRequest request) {
		HttpSession session = request.getSession();
		RouterSession routerSession = RouterSession.forHttpSession(session);
		// The key is built from the router session in the same way as in getOrUpdateAccountByMac,
		// so these calls target the binding that the lookup would find.
		HotspotKey hotspotKey = new HotspotKey(routerSession);

		macStorage.removeMac(hotspotKey);
		authenticator.forgetMac(hotspotKey);
		authenticator.stubMac(hotspotKey);
		// Only an authorized BRAS session goes through the PCRF reject. Any other session is
		// logged and sent back to the index page.
		if (routerSession instanceof BrasSession && routerSession.isAuthorized()) {
			ModelAndView processRejectBRAS = processRejectBRAS((BrasSession) routerSession);
			// Invalidated only after the reject call returns. If that call throws, the HTTP
			// session is kept.
			session.invalidate();
			return processRejectBRAS;
		}
		authLogger.logSuccess(AuthLogger.Step.WELCOME, session);
		return new ModelAndView("redirect:/index");
	}

	@RequestMapping("/welcome-accept")
	@WrapRequest
	public ModelAndView acceptWelcome(HttpServletRequest request) {
		RouterSession routerSession = RouterSession.forHttpSession(request.getSession());
		HotspotUser hotspotUser = getOrUpdateAccountByMac(request, routerSession);
		Portal portal = PortalLoad.getPortal(request);

		// This throws NullPointerException when neither the cache nor MAC storage yields a user,
		// for example when /welcome-accept is requested by an unknown device.
		String phone = Objects.requireNonNull(hotspotUser).getPhone();
		// The accept press is logged before the access check and before any BRAS processing.
		authLogger.logSuccess(AuthLogger.Step.WELCOME_ACCEPT_BTN, routerSession);
		accessListService.checkDefAccess(portal, phone);

		// The same router and authorization test as in rejectWelcome decides between the BRAS path
		// and polling.
		if (routerSession instanceof BrasSession && routerSession.isAuthorized()) {
			return processAcceptBRAS(portal, (BrasSession) routerSession, request);
		}
		authLogger.logSuccess(AuthLogger.Step.WELCOME, routerSession);
		return new ModelAndView("redirect:/poll");
	}

	@Nullable
	private HotspotUser getOrUpdateAccountByMac(HttpServletRequest request, RouterSession session) {
		HotspotKey key = new HotspotKey(session);
		HotspotUser user = authenticator.getAuthenticatedUser(key);
		if (user == null && session.isAuthorized()) {
			user = macStorage.getUserByMac(request, key);
			if (user != null) {
				authenticator.updateAuthenticatedUser(user);
			}
		}
		return user;
	}

	/**
	 * Throws only when the deactivation attribute is present and the user is neither inactive nor
	 * unpaid.
	 */
	private void checkUserLock(@NotNull HotspotUser user) throws AccessLimitedException {
		// Only the presence of the attribute counts. Its value is never read.
		MercuryAttribute deactivatedAttr = user.getHierarchyCheckAttr("Cyberix-User-Deactivated");
		if (deactivatedAttr != null && !user.isInactive() && !user.hasNotPaid()) {
			logger.info("User %s is deactivated.", user);
			throw new AccessLimitedException();
		}
	}

	/**
	 * Builds the welcome view from the account's common attributes. Attribute names other than the
	 * four handled here are ignored.
	 */
	private ModelAndView getWelcomePage(HttpServletRequest request, MercuryUser account) {
		try {
			PortalLanguage lang = LocaleUtils.getCurrent();
			Portal portal = PortalLoad.getPortal(request);
			RouterSession session = RouterSession.forHttpSession(request.getSession());
			ModelAndView view = new ModelAndView("welcome");
			// The welcome HTML path depends on the portal and on the current language.
			view.addObject("welcomeHtml", ServletTools.getPortalResourcePath(portal, LinkName.PAGE_WELCOME, lang));
			view.addObject("siteRedirect", globalRedirectUrl);
			// True only when the router is BRAS and the session is authorized, the same condition
			// that sends accept and reject through PCRF.
			view.addObject("needRefresh", session.getRouter() == Router.BRAS && session.isAuthorized());
			StringBuilder clientFullName = new StringBuilder();
			String category = "hotspot";
			// Stays null when no auth-type attribute is present, and is passed to the view as
			// null.
			VerificationWay authType = null;
			String clientSecondName = "";
			if (account.getCommonAttrs() != null) {
				// Operator-Name always goes to the front and Operator-Family to the end, so the
				// name reads the same in any attribute order. For example, family "B" then name
				// "A" gives "A B".
				for (MercuryAttribute attr : account.getCommonAttrs()) {
					String name = attr.getName();
					if ("Operator-Name".equals(name)) {
						// The space is added only if some text is already present, so a lone name
						// or family gets no stray separator.
						if (clientFullName.length() > 0) {
							clientFullName.insert(0, " ");
						}
						clientFullName.insert(0, attr.getValue());
						continue;
					}
					if ("Operator-Family".equals(name)) {
						if (clientFullName.length() > 0) {
							clientFullName.append(" ");
						}
						// If several family attributes appear, the last one is used for the PMS
						// login, while every one is appended to the full name.
						clientSecondName = attr.getValue();
						clientFullName.append(clientSecondName);
						continue;
					}
					// Without this attribute the category stays "hotspot".
					if ("Cyberix-User-Category".equals(name)) {
						// A later category attribute overrides an earlier one.
						category = attr.getValue();
						continue;
					}
					if ("Cyberix-User-Auth-Type".equals(name)) {
						// A missing or non-numeric value becomes 0 before the lookup.
						int value = NumberUtils.toInt(attr.getValue(), 0);
						authType = VerificationWay.getByValue(value);
					}
				}
			}
			view.addObject("authType", authType);
			view.addObject("userCategory", category);
			// PMS guests see their family name as the login instead of the account user name.
			if ("pms".equals(category)) {
				view.addObject("clientLogin", clientSecondName);
			} else {
				view.addObject("clientLogin", account.getUserName());
			}
			view.addObject("clientName", clientFullName.toString());
			authLogger.logSuccess(AuthLogger.Step.WELCOME, session);
			return view;
		} catch (RuntimeException e) {
			logger.error("Error on the welcome page", e);
			authLogger.logFail(AuthLogger.Step.WELCOME, request.getSession(), AuthLogger.Reason.SYSTEM_ERROR);
			throw new InternalServerErrorException("Error on the welcome page", e);
		}
	}

	/**
	 * Either sets the advert tariff and shows the disconnect page, or runs the PCRF accept and
	 * redirects to success. A failure in either path becomes BRAS_ACCEPT_ERROR.
	 */
	private ModelAndView processAcceptBRAS(Portal portal, BrasSession session, HttpServletRequest request) {
		// Advert settings are read per portal, and an unset ENABLED falls back to its property
		// default.
		Values advProperties = propertiesDao.getProperties(org.cyberix.portal.core.property.Module.ADVERT, portal.getId());
		boolean advertEnabled = advProperties.getOrDefault(AdvertProperties.ENABLED);

		// With adverts enabled, the PCRF accept below is never run.
		if (advertEnabled) {
			String advTariff = advProperties.get(AdvertProperties.BRAS_TARIFF);
			// The user is resolved again here. If it is null, the getUserItem call below throws
			// NullPointerException inside the try, and that ends as BRAS_ACCEPT_ERROR with reason
			// TARIFF_SET_FAIL.
			HotspotUser hotspotUser = getOrUpdateAccountByMac(request, session);
			try {
				MercuryUser mercuryUser = hotspotUser.getUserItem();
				// The message embeds the session's string form, so the log shows which router
				// session lacked an account.
				Objects.requireNonNull(mercuryUser, "No account in user cache for router: " + session);
				// The advert tariff is set on the account's user name within the session's user
				// domain.
				mercuryService.setTariff(mercuryUser.getUserName(),
						session.getUserDomain(),
						advTariff
				);
				// Unlike the PCRF path, this returns a rendered view rather than a redirect.
				ModelAndView view = new ModelAndView("bras-disconnect");
				view.addObject("siteRedirect", globalRedirectUrl);
				authLogger.logSuccess(AuthLogger.Step.WELCOME, session);
				return view;
			} catch (NullPointerException | CyberixException ex) {
				logger.error("Error while setting advertisement tariff with BRAS scheme", ex);
				authLogger.logFail(AuthLogger.Step.WELCOME, session, AuthLogger.Reason.TARIFF_SET_FAIL);
				throw new EncodedException(ErrorCode.BRAS_ACCEPT_ERROR);
			}
		}

		try {
			// Passes the same five session values that runReject takes, so accept and reject
			// address the same PCRF session.
			pcrfService.runAccept(session.getSessionId(), session.getVrf(),
					session.getRouterIp(),
					session.getUserDomain(), session.getUserMac());
			ModelAndView view = new ModelAndView("redirect:/success");
			view.addObject("action", "success-redirect");
			authLogger.logSuccess(AuthLogger.Step.WELCOME, session);
			return view;
		} catch (CyberixException | RuntimeException e) {
			logger.error("Error while running BRAS accept request", e);
			authLogger.logFail(AuthLogger.Step.WELCOME, session, AuthLogger.Reason.BRAS_ACCEPT_FAIL);
			throw new EncodedException(ErrorCode.BRAS_ACCEPT_ERROR);
		}
	}

	/**
	 * On failure the error propagates as a server error, and the caller then skips session
	 * invalidation.
	 */
	private ModelAndView processRejectBRAS(BrasSession session) {
		try {
			pcrfService.runReject(session.getSessionId(), session.getVrf(),
					session.getRouterIp(),
					session.getUserDomain(), session.getUserMac());
			authLogger.logSuccess(AuthLogger.Step.WELCOME, session);
			// Redirects to the default URL that was read when the controller was built.
			return new ModelAndView("redirect:" + globalRedirectUrl);
		} catch (CyberixException | RuntimeException e) {
			logger.error("Error while reject BRAS", e);
			authLogger.logFail(AuthLogger.Step.WELCOME, session, AuthLogger.Reason.BRAS_REJECT_FAIL);
			// The cause is kept, and the reason BRAS_REJECT_FAIL is logged first.
			throw new InternalServerErrorException("Error while reject BRAS", e);
		}
	}
}
