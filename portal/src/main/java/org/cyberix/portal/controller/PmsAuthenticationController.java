package org.cyberix.portal.controller;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.time.StopWatch;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.app.Router;
import org.cyberix.portal.app.pipeline.WrapRequest;
import org.cyberix.portal.app.pipeline.stages.PortalLoad;
import org.cyberix.portal.auth.UserAuthenticator;
import org.cyberix.portal.auth.useragent.DeviceInfoExtractor;
import org.cyberix.portal.captcha.CaptchaUtils;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.exception.EncodedException;
import org.cyberix.portal.exception.ErrorCode;
import org.cyberix.portal.exception.LocalizedException;
import org.cyberix.portal.exception.NbiExecutionException;
import org.cyberix.portal.exception.NbiResponseException;
import org.cyberix.portal.log.AuthLogger;
import org.cyberix.portal.metrics.AuthMetrics;
import org.cyberix.portal.object.HotspotKey;
import org.cyberix.portal.object.MercuryAttribute;
import org.cyberix.portal.object.NameDomain;
import org.cyberix.portal.object.RouterSession;
import org.cyberix.portal.object.VerificationWay;
import org.cyberix.portal.service.TedService;
import org.cyberix.portal.web.commons.MessageService;
import org.json.JSONObject;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * The controller responsible for handling the logic of authentication the user by PMS type.
 */
@Controller
public class PmsAuthenticationController {
	/**
	 * Logger object.
	 */
	private static final Logger logger = LogManager.getFormatterLogger(PmsAuthenticationController.class);

	/**
	 * Logger for authentication steps.
	 *
	 * @see AuthLogger
	 */
	private final AuthLogger authLogger;

	/**
	 * The object responsible for logic for working authentication, registration operation.
	 *
	 * @see UserAuthenticator
	 */
	private final UserAuthenticator authenticator;

	/**
	 * The service for PMS authentication.
	 *
	 * @see TedService
	 */
	private final TedService tedService;

	/**
	 * The object responsible for metrics.
	 *
	 * @see AuthMetrics
	 */
	private final AuthMetrics authMetrics;

	/**
	 * The object for extracting information about the client device.
	 *
	 * @see DeviceInfoExtractor
	 */
	private final DeviceInfoExtractor deviceInfoExtractor;

	/**
	 * Initializes a newly created PmsAuthenticationController controller so that it is ready for use.
	 *
	 * @param authenticator The object responsible for logic for working authentication, registration operation.
	 * @param authLogger The logger for logging authentication.
	 * @param tedService           The service for PMS authentication.
	 * @param authenticationMetrics The object responsible for metrics.
	 * @param deviceInfoExtractor The object for extracting information about the client device.
	 */
	public PmsAuthenticationController(UserAuthenticator authenticator, AuthLogger authLogger,
									   TedService tedService, AuthMetrics authenticationMetrics,
									   DeviceInfoExtractor deviceInfoExtractor) {
		this.authLogger = authLogger;
		this.authenticator = authenticator;
		this.tedService = tedService;
		this.authMetrics = authenticationMetrics;
		this.deviceInfoExtractor = deviceInfoExtractor;
	}

	/**
	 * Manages the authentication of the PMS type that the user is trying to log in to.
	 *
	 * @param pmsLogin    the login for PMS authentication.
	 * @param roomNumber The password for PMS authentication; additionally contains the room number in which the user is residing.
	 * @param request     HTTP request.
	 * @return JSON object with authentication result.
	 */
	@RequestMapping(value = "/pmsAuthentication", method = RequestMethod.POST,
			produces = "application/json;charset=UTF-8")
	@ResponseBody
	@WrapRequest
	public String auth(@RequestParam("login") String pmsLogin,
					   @RequestParam("password") String roomNumber,
					   HttpServletRequest request) {
		// Counted before validation, so attempts with empty input also count as started.
		authMetrics.incrementStartedAuthentications(VerificationWay.PMS);
		HttpSession session = request.getSession();
		// Stored before validation, so even rejected input stays in the session.
		session.setAttribute("pmsLogin", pmsLogin);
		session.setAttribute("pmsPassword", roomNumber);
		authLogger.logSuccess(AuthLogger.Step.PMS_LOGIN_PAGE_ENTER_BTN, session);

		// Decides the captcha counter in the finally block. Empty fields and localized errors
		// increment it. Success, NBI errors and other failures reset it.
		boolean isInputValid = true;
		StopWatch watch = StopWatch.createStarted();
		try {
			// These early returns sit inside the try, so the finally block still counts them as
			// input errors.
			if (pmsLogin.isEmpty()) {
				authLogger.logFail(AuthLogger.Step.AUTHENTICATION, session, AuthLogger.Reason.LOGIN_INCORRECT);
				isInputValid = false;
				return new JSONObject()
						.put("success", Boolean.FALSE)
						.put("error", MessageService.getMessage("auth.commander.incorrect.login"))
						.toString();
			}
			if (roomNumber.isEmpty()) {
				authLogger.logFail(AuthLogger.Step.AUTHENTICATION, session, AuthLogger.Reason.MISSING_PASSWORD);
				isInputValid = false;
				return new JSONObject()
						.put("success", Boolean.FALSE)
						.put("error", MessageService.getMessage("auth.commander.input.password"))
						.toString();
			}
			authenticate(pmsLogin, roomNumber, request);
			authLogger.logSuccess(AuthLogger.Step.AUTHENTICATION, session);
			return new JSONObject().put("success", Boolean.TRUE)
					.put("redirect", "poll").toString();
		} catch (NbiExecutionException | NbiResponseException ex) {
			String errorMessage = MessageService.getMessage("nbi.error");
			authLogger.logFail(AuthLogger.Step.AUTHENTICATION, session, AuthLogger.Reason.NBI_ERROR);
			return new JSONObject()
					.put("success", Boolean.FALSE)
					.put("error", errorMessage)
					.toString();
		} catch (LocalizedException ex) {
			isInputValid = false;
			authLogger.logFail(AuthLogger.Step.AUTHENTICATION, session, ex.getMessage());
			return new JSONObject()
					.put("success", Boolean.FALSE)
					.put("error", ex.getLocalizedMessage())
					.toString();
		} catch (Exception ex) {
			logger.error("System error while auth client", ex);
			authLogger.logFail(AuthLogger.Step.AUTHENTICATION, session, AuthLogger.Reason.SYSTEM_ERROR);
			throw new EncodedException(ErrorCode.AUTHENTICATION_ERROR);
		} finally {
			if (isInputValid) {
				CaptchaUtils.resetErrors(session);
			} else {
				CaptchaUtils.incrementErrors(session);
			}
			watch.stop();
			logger.debug(() -> "Finish auth attempt in " + watch);
		}
	}

	/**
	 * Authenticates the user by PMS login and room number.
	 *
	 * @param pmsLogin    login for PMS authentication.
	 * @param roomNumber The password for PMS authentication; additionally contains the room number in which the user is residing.
	 * @param request     HTTP request object.
	 * @throws Exception The exception if any errors occur.
	 */
	private void authenticate(String pmsLogin, String roomNumber, HttpServletRequest request)
			throws Exception {
		Portal portal = PortalLoad.getPortal(request);
		HttpSession session = request.getSession();
		RouterSession routerSession = RouterSession.forHttpSession(session);
		Router router = routerSession.getRouter();
		String ssid = routerSession.getSsidName();
		String domain = routerSession.getUserDomain();
		String macAddress = routerSession.getUserMac();
		String nasMac = routerSession.getRouterMac();
		String apDomain = routerSession.getApDomain();
		String clientMac = routerSession.getUserMac();
		String nasIp = routerSession.getRouterIp();
		String userAgent = request.getHeader("User-Agent");
		// Copied, so adding the extra attributes does not change the list returned by the
		// extractor.
		List<MercuryAttribute> attributes = new ArrayList<>(deviceInfoExtractor.getUserDeviceInfo(session, userAgent, clientMac));
		attributes.add(new MercuryAttribute("NAS-IP-Address", ":=", nasIp));
		// The AP domain attribute is added only when the session has one.
		if (apDomain != null) {
			attributes.add(new MercuryAttribute("Cyberix-AP-Domain", ":=", apDomain));
		}
		// Authenticates with the login returned by the PMS lookup, not the entered one. The room
		// number is passed on as the password.
		String login = tedService.searchPmsUser(pmsLogin, roomNumber, domain);
		logger.debug(() -> String
				.format("doAuth: login='%s', ssid='%s[%s]'", login, ssid, domain));
		// The key ties the device MAC to this portal and to the SSID in the user's domain.
		HotspotKey key = new HotspotKey(macAddress, portal.getName(), new NameDomain(ssid, domain));

		authenticator.authenticatePms(login, roomNumber, key, router, nasMac, attributes);
		// Counted only when authenticatePms returns without throwing.
		authMetrics.incrementSuccessAuthentications(VerificationWay.PMS);
	}
}
