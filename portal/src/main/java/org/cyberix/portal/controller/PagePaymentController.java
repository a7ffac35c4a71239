/*
 * Routes a hotspot user at /payment to the configured payment flow. It rebuilds the hotspot key
 * from the router session (client MAC, portal name, SSID name and domain) and requires the
 * authenticator to know that user. When PMS login is enabled in portal configuration, it redirects
 * to /pms. Otherwise it requires a session tariff that has a price parameter, then forwards to the
 * handler of the configured gateway. A missing user or tariff is logged against the PAYMENT step
 * and raised as a FORBIDDEN EncodedException.
 */
package org.cyberix.portal.controller;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.cyberix.portal.app.pipeline.WrapRequest;
import org.cyberix.portal.app.pipeline.stages.PortalLoad;
import org.cyberix.portal.auth.UserAuthenticator;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PropertyGroup;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.ConfigProperties;
import org.cyberix.portal.core.property.modules.PaymentGatewayProperties;
import org.cyberix.portal.core.property.values.PaymentGateway;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.exception.EncodedException;
import org.cyberix.portal.exception.ErrorCode;
import org.cyberix.portal.log.AuthLogger;
import org.cyberix.portal.object.HotspotKey;
import org.cyberix.portal.object.HotspotUser;
import org.cyberix.portal.object.NameDomain;
import org.cyberix.portal.object.RadiusTariff;
import org.cyberix.portal.object.RouterSession;
import org.cyberix.portal.radius.RadiusParam;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class PagePaymentController {

  private final UserAuthenticator authenticator;
  private final PropertiesDao propertiesDao;
  private final AuthLogger authLogger;

  public PagePaymentController(UserAuthenticator authenticator,
      PortalDatabase database, AuthLogger authLogger) {
    this.authenticator = authenticator;
    propertiesDao = database.getProperties();
    this.authLogger = authLogger;
  }

  @RequestMapping("/payment")
  @WrapRequest(loadCustomParts = true)
  public ModelAndView payment(HttpServletRequest request) {

    Portal portal = PortalLoad.getPortal(request);

    HttpSession httpSession = request.getSession();
    // Wraps the HTTP session; its SSID name, user domain and user MAC identify the hotspot user
    // below.
    RouterSession session = RouterSession.forHttpSession(httpSession);
    // The tariff may be absent from the session. It is needed only after the PMS branch, so PMS
    // logins go on without it.
    RadiusTariff tariff = (RadiusTariff) httpSession.getAttribute("tariff");

    String ssidName = session.getSsidName();
    String ssidDomain = session.getUserDomain();
    String clientMac = session.getUserMac();

    // Key of client MAC, portal name and SSID name/domain; the authenticator returns null when no
    // authenticated user matches it, which ends the request as FORBIDDEN.
    HotspotKey key = new HotspotKey(clientMac, portal.getName(),
        new NameDomain(ssidName, ssidDomain));
    HotspotUser user = authenticator.getAuthenticatedUser(key);
    if (user == null) {
      authLogger.logFail(AuthLogger.Step.PAYMENT, session, AuthLogger.Reason.AUTH_NO_DATA);
      throw new EncodedException(ErrorCode.FORBIDDEN);
    }

    Values portalConfig = propertiesDao
        .getProperties(org.cyberix.portal.core.property.Module.VP_CONFIG, portal.getId());
    // Read from the portal's VP_CONFIG values, using the property default when unset; an enabled
    // PMS login takes precedence over any gateway set below.
    boolean pmsEnabled = portalConfig.getOrDefault(ConfigProperties.PMS_LOGIN_ENABLED);
    if (pmsEnabled) {
      authLogger.logSuccess(AuthLogger.Step.PAYMENT, session);
      return new ModelAndView("redirect:/pms");
    }

    if (tariff == null) {
      authLogger.logFail(AuthLogger.Step.PAYMENT, session, AuthLogger.Reason.AUTH_NO_DATA);
      throw new EncodedException(ErrorCode.FORBIDDEN);
    }

    // Only the presence of the price parameter is checked; its value is not read here, and a
    // missing one throws NullPointerException before a gateway is chosen.
    RadiusParam price = tariff.getParam("Cyberix-Tariff-Price");
    Objects.requireNonNull(price, "Tariff price can't be null");

    PropertyGroup paymentGroup = propertiesDao
        .getGroup(org.cyberix.portal.core.property.Module.PAYMENT_GATEWAY, portal.getId());

    // Read from the PAYMENT_GATEWAY property group, falling back to the property's default when
    // the portal sets none.
    PaymentGateway currentGateway = propertiesDao
        .getSingleValueOrDefault(paymentGroup,PaymentGatewayProperties.GATEWAY);
    // Each known gateway is reached by an internal forward, so its handler receives this same
    // request; any other value redirects the browser to /index instead.
    switch (currentGateway) {
      case SBERBANK:
        authLogger.logSuccess(AuthLogger.Step.PAYMENT, session);
        return new ModelAndView("forward:/sberbank");
      case ROSTELECOM:
        authLogger.logSuccess(AuthLogger.Step.PAYMENT, session);
        return new ModelAndView("forward:/rtk-payment");
      default:
        return new ModelAndView("redirect:/index");
    }
  }

  @RequestMapping("/payment-error")
  @WrapRequest(loadCustomParts = true)
  public ModelAndView paymentError() {
    // Only renders the payment-error view; it adds no model data and writes nothing to the auth
    // log.
    return new ModelAndView("payment-error");
  }

}
