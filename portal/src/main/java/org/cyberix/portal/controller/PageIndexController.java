/*
 * Spring controller for the portal start page and its captcha image. indexPage takes the router
 * session and portal that the request pipeline has already loaded. It tries MAC authentication
 * first, then BRAS authentication by link. Only when both return null does it build the "index"
 * view from the portal's configuration properties, the notification gateway's capabilities and
 * localized messages. generateCaptcha reads the portal's captcha length and passes the HTTP
 * session and response to CaptchaUtils. indexPage asks CaptchaUtils about the same session when it
 * decides whether to show a captcha.
 */
package org.cyberix.portal.controller;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.app.Router;
import org.cyberix.portal.app.alert.AlertMessageService;
import org.cyberix.portal.app.alert.AlertSnmpService;
import org.cyberix.portal.app.pipeline.WrapRequest;
import org.cyberix.portal.app.pipeline.stages.PortalLoad;
import org.cyberix.portal.app.util.PortalUrlHelper;
import org.cyberix.portal.auth.UserAuthenticator;
import org.cyberix.portal.captcha.CaptchaUtils;
import org.cyberix.portal.core.MessageName;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.core.PropertyGroup;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.AlfaIdProperties;
import org.cyberix.portal.core.property.modules.ConfigProperties;
import org.cyberix.portal.core.property.modules.EsiaProperties;
import org.cyberix.portal.core.property.modules.MobileIDProperties;
import org.cyberix.portal.core.property.modules.SatsProperties;
import org.cyberix.portal.core.property.modules.SberIdProperties;
import org.cyberix.portal.core.resource.LinkName;
import org.cyberix.portal.core.util.JsonUtils;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.MessagesDao;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.database.dao.TariffLinksDao;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.exception.EncodedException;
import org.cyberix.portal.exception.ErrorCode;
import org.cyberix.portal.exception.LocalizedException;
import org.cyberix.portal.log.AuthLogger;
import org.cyberix.portal.object.HotspotKey;
import org.cyberix.portal.object.NameDomain;
import org.cyberix.portal.object.RouterSession;
import org.cyberix.portal.service.NotificationService;
import org.cyberix.portal.tools.LocaleUtils;
import org.cyberix.portal.tools.ServletTools;
import org.cyberix.portal.tools.TariffTools;
import org.cyberix.portal.tools.Utils;
import org.cyberix.portal.web.commons.MessageService;
import org.cyberix.softwlc.notification.ConfigurationInfo;
import org.json.JSONArray;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class PageIndexController {

  /**
   * Formatter logger; the lambda suppliers used with it build their message text only when that
   * level is enabled.
   */
  private static final Logger logger = LogManager.getFormatterLogger(PageIndexController.class);

  /**
   * All three DAOs come from the injected PortalDatabase once, in the constructor, and are shared
   * by every request this controller handles.
   */
  private final PropertiesDao propertiesDao;
  private final MessagesDao messagesDao;
  private final TariffLinksDao tariffLinksDao;
  private final NotificationService notificationService;
  private final UserAuthenticator authenticator;
  private final AlertSnmpService snmpService;
  private final AlertMessageService messageService;
  private final PortalUrlHelper portalUrlHelper;
  private final AuthLogger authLogger;

  public PageIndexController(
      PortalDatabase database,
      NotificationService notificationService,
      UserAuthenticator authenticator,
      AlertSnmpService snmpService,
      AlertMessageService messageService,
      PortalUrlHelper portalUrlHelper, AuthLogger authLogger) {

    propertiesDao = database.getProperties();
    messagesDao = database.getMessages();
    tariffLinksDao = database.getTariffLinks();
    this.notificationService = notificationService;
    this.authenticator = authenticator;
    this.snmpService = snmpService;
    this.messageService = messageService;
    this.portalUrlHelper = portalUrlHelper;
    this.authLogger = authLogger;
  }

  /**
   * Return start page, or forward to welcome page after successful MAC authentication,
   * or redirect to authentication by link for BRAS
   */
  @RequestMapping(path = {"/", "/index"})
  @WrapRequest(loadCustomParts = true, captiveChecks = true)
  public ModelAndView indexPage(HttpServletRequest request) {
    // Started before the try so that the finally block logs the elapsed time on every exit: the
    // normal return, both early returns and a thrown exception.
    StopWatch watch = new StopWatch();
    watch.start();

    try {
      RouterSession session = RouterSession.forHttpSession(request.getSession());
      String clientMac = session.getUserMac();
      String nasMac = session.getRouterMac();
      String ssid = session.getSsidName();
      String domain = session.getUserDomain();
      Portal portal = PortalLoad.getPortal(request);

      // A portal with no tariff links still gets its page. The problem is only recorded in the
      // auth log and sent as an alert through the SNMP and message services.
      if (tariffLinksDao.getLinks(portal.getId()).isEmpty()) {
        authLogger.logFail(AuthLogger.Step.INDEX, session, AuthLogger.Reason.TARIFF_NOT_SELECTED);
        TariffTools.notifyOnEmptyTariffs(portal.getName(), snmpService, messageService);
      }

      // MAC authentication runs first, and any non-null view ends the request. Only the welcome
      // forward is logged as an index success here, because tryMacAuth has already logged the
      // auth-error forward as a failure.
      ModelAndView macAuthView = tryMacAuth(request, portal, clientMac, ssid, domain, nasMac);
      if (macAuthView != null) {
        if ("forward:/welcome".equals(macAuthView.getViewName())) {
          authLogger.logSuccess(AuthLogger.Step.INDEX, session);
        }
        return macAuthView;
      }
      // BRAS link authentication is reached only when MAC authentication returned null, so a
      // client recognized by MAC is never redirected by link.
      ModelAndView brasAuthView = tryBrasAuthByLink(session, request);
      if (brasAuthView != null) {
        return brasAuthView;
      }

      PortalLanguage language = LocaleUtils.getCurrent();
      Map<MessageName, String> messages = messagesDao.getAllMessages(portal.getId(), language);

      Values properties = propertiesDao.getProperties(Module.VP_CONFIG, portal.getId());

      boolean loginEnabled = properties.getOrDefault(ConfigProperties.LOGIN_ENABLED);
      boolean pmsLoginEnabled = properties.getOrDefault(ConfigProperties.PMS_LOGIN_ENABLED);
      boolean registrationEnabled = properties.getOrDefault(ConfigProperties.REG_ENABLED);
      boolean allowAdvertising = properties.getOrDefault(ConfigProperties.ALLOW_ADVERTISING);
      boolean advertisingRequired = properties.getOrDefault(ConfigProperties.ADVERTISING_REQUIRED);

      // ESIA needs two switches: the portal's own method flag and the module-wide ESIA group,
      // which is read with a null portal id. The group is not read at all when the portal flag is
      // off. Alfa ID and Sber ID below follow the same pattern.
      boolean esiaLogin = false;
      if (properties.getOrDefault(ConfigProperties.AUTH_METHOD_ESIA)) {
        PropertyGroup esiaGroup = propertiesDao.getGroup(Module.ESIA, null);
        esiaLogin = propertiesDao.getSingleValueOrDefault(esiaGroup, EsiaProperties.ENABLED);
      }

      boolean alfaIdLogin = false;
      if (properties.getOrDefault(ConfigProperties.AUTH_METHOD_ALFA_ID)) {
        PropertyGroup alfaIdGroup = propertiesDao.getGroup(Module.ALFA_ID, null);
        alfaIdLogin = propertiesDao.getSingleValueOrDefault(alfaIdGroup, AlfaIdProperties.ENABLED);
      }

      boolean sberIdLogin = false;
      if (properties.getOrDefault(ConfigProperties.AUTH_METHOD_SBER_ID)) {
        PropertyGroup sberIdGroup = propertiesDao.getGroup(Module.SBER_ID, null);
        sberIdLogin = propertiesDao.getSingleValueOrDefault(sberIdGroup, SberIdProperties.ENABLED);
      }

      boolean demoMode = properties.getOrDefault(ConfigProperties.AUTH_METHOD_DEMO);

      ConfigurationInfo ngwConfInfo = notificationService.getConfigurationInfo();

      // Each gateway-based method needs three things: a gateway configuration, the matching
      // capability in it, and the portal flag. When getConfigurationInfo returns null, all five
      // methods are false, whatever the portal settings are.
      boolean inboundCall =
          ngwConfInfo != null
              && ngwConfInfo.isIncomingCall()
              && properties.getOrDefault(ConfigProperties.AUTH_METHOD_IN_CALL);
      boolean outboundCall =
          ngwConfInfo != null
              && ngwConfInfo.isOutgoingCall()
              && properties.getOrDefault(ConfigProperties.AUTH_METHOD_OUT_CALL);
      boolean outboundSms =
          ngwConfInfo != null
              && ngwConfInfo.isOutgoingSms()
              && properties.getOrDefault(ConfigProperties.AUTH_METHOD_OUT_SMS);
      boolean inboundSms =
          ngwConfInfo != null
              && ngwConfInfo.isIncomingSms()
              && properties.getOrDefault(ConfigProperties.AUTH_METHOD_IN_SMS);
      boolean outboundEmail =
          ngwConfInfo != null
              && ngwConfInfo.isEmailEnabled()
              && properties.getOrDefault(ConfigProperties.AUTH_METHOD_EMAIL);

      //Если выключен модуль Mobile ID, то запрещаем и вход по Mobile ID
      PropertyGroup mobileIdGroup = propertiesDao.getGroup(Module.MOBILE_ID, null);
      // Unlike ESIA, the Mobile ID and SATS module groups are read on every request, even when the
      // portal's flag for the method is off.
      boolean mobileIdEnabled = propertiesDao.getSingleValueOrDefault(mobileIdGroup, MobileIDProperties.ENABLED);
      boolean mobileId = properties.getOrDefault(ConfigProperties.AUTH_METHOD_MOBILE_ID) && mobileIdEnabled;

      //Если запрещён сервис sats, то запрещаем вход по FAN ID
      PropertyGroup satsGroup = propertiesDao.getGroup(Module.SATS, null);
      boolean satsEnabled = propertiesDao.getSingleValueOrDefault(satsGroup, SatsProperties.ENABLED);
      boolean fanIdAuth = properties.getOrDefault(ConfigProperties.AUTH_METHOD_FAN_ID) && satsEnabled;

      // Регистрация отключается, если не включён ни один из методов:
      // demo, inboundCall, outboundCall, outboundSms, inboundSms, outboundEmail или mobileId
      if (!(demoMode
          || inboundCall
          || outboundCall
          || outboundSms
          || inboundSms
          || outboundEmail
          || mobileId)) {
        // For example, REG_ENABLED true while only ESIA and FAN ID are on gives false here. ESIA,
        // Alfa ID, Sber ID and FAN ID do not count as registration methods, so the page then shows
        // no registration form.
        registrationEnabled = false;
      }

      // Ошибка, если не доступен ни один способ авторизации
      if (!(esiaLogin
          || alfaIdLogin
          || sberIdLogin
          || registrationEnabled
          || loginEnabled
          || pmsLoginEnabled
          || fanIdAuth)) {
        // This check runs after registration may have been switched off above. A portal whose only
        // enabled option is registration, with no delivery method, therefore fails here and gets
        // the NO_AUTH_METHODS_AVAILABLE error. The finally block still logs the timing.
        logger.error(() -> "No auth methods available for portal " + portal.getName());
        authLogger.logFail(AuthLogger.Step.INDEX, request.getSession(), AuthLogger.Reason.AUTH_NO_METHODS_AVAILABLE);
        throw new EncodedException(ErrorCode.NO_AUTH_METHODS_AVAILABLE);
      }

      boolean captchaEnabled = properties.getOrDefault(ConfigProperties.CAPTCHA_ENABLED);

      ModelAndView view = new ModelAndView("index");

      JSONArray preferredCountryCodes =
          properties.getOrDefault(ConfigProperties.PREFERRED_COUNTRY_CODES);

      // The captcha is shown only when the portal enables it and CaptchaUtils reports it is needed
      // for this HTTP session. The flag alone is not enough.
      view.addObject(
          "needCaptcha", captchaEnabled && CaptchaUtils.isCaptchaNeeded(request.getSession()));
      view.addObject("captchaSrc", ServletTools.getRelativeCaptchaPath());
      view.addObject(
          "customContentUrl",
          ServletTools.getPortalResourcePath(portal, LinkName.PAGE_INDEX, language));
      view.addObject("esiaLogin", esiaLogin);
      view.addObject("alfaIdLogin", alfaIdLogin);
      view.addObject("sberIdLogin", sberIdLogin);
      view.addObject("inboundCall", inboundCall);
      view.addObject("outboundCall", outboundCall);
      view.addObject("inboundSms", inboundSms);
      view.addObject("outboundSms", outboundSms);
      view.addObject("outboundEmail", outboundEmail);
      view.addObject("smsDemoMode", demoMode);

      //Код страны и телефона
      String mobileIdButtonLabel =
          StringUtils.defaultIfBlank(
              messages.get(MessageName.INDEX_MOBILE_ID_BUTTON),
              MessageService.getMessage("get.password.get.code.mobileId"));
      view.addObject("indexMobileIdButtonLabel", mobileIdButtonLabel);
      view.addObject("mobileId", mobileId);
      view.addObject(
          "allowCountrySelection", properties.getOrDefault(ConfigProperties.ALLOW_COUNTRY_SELECTION));
      view.addObject(
          "defaultCountryCode", properties.getOrDefault(ConfigProperties.DEFAULT_COUNTRY_CODE));
      view.addObject(
          "preferredCountryCodes", JsonUtils.toList(preferredCountryCodes, String.class));

      view.addObject(
          "regPhoneFormTitleHtml",
          ServletTools.getPortalResourcePath(
              portal, LinkName.PAGE_INDEX_PHONE_REG_FORM_TITLE, language));
      view.addObject(
          "regEmailFormTitleHtml",
          ServletTools.getPortalResourcePath(
              portal, LinkName.PAGE_INDEX_EMAIL_REG_FORM_TITLE, language));
      // The pattern allows 1 to 64 word characters, spaces, dots or hyphens. It goes through
      // Utils.escapeSlashes before it reaches the template.
      view.addObject(
          "usernameRegex",
          Utils.escapeSlashes("[\\w \\.-]{1,64}"));
      view.addObject(
          "useAdditionalParams", properties.getOrDefault(ConfigProperties.ADDITIONAL_AUTH_PARAMS));
      view.addObject("useParamEmail", properties.getOrDefault(ConfigProperties.AUTH_PARAM_EMAIL));
      view.addObject("useParamFamily", properties.getOrDefault(ConfigProperties.AUTH_PARAM_FAMILY));
      view.addObject("useParamName", properties.getOrDefault(ConfigProperties.AUTH_PARAM_NAME));
      view.addObject(
          "requiredParamName",
          properties.getOrDefault(ConfigProperties.AUTH_PARAM_NAME_REQUIRED));
      view.addObject(
          "requiredParamFamily",
          properties.getOrDefault(ConfigProperties.AUTH_PARAM_FAMILY_REQUIRED));
      view.addObject(
          "requiredParamEmail",
          properties.getOrDefault(ConfigProperties.AUTH_PARAM_EMAIL_REQUIRED));
      view.addObject(
          "ageConfirmEnabled",
          properties.getOrDefault(ConfigProperties.AGE_CONFIRMATION_ENABLED));
      view.addObject(
          "ageConfirmRequired",
          properties.getOrDefault(ConfigProperties.AGE_CONFIRMATION_REQUIRED));
      view.addObject(
          "ageConfirmValue",
          String.valueOf((Object) properties.getOrDefault(ConfigProperties.AGE_CONFIRMATION_VALUE)));
      view.addObject("regEnabled", registrationEnabled);
      view.addObject("authEnabled", loginEnabled);
      view.addObject("pmsAuthEnabled", pmsLoginEnabled);
      view.addObject("allowAdvertising", allowAdvertising);
      view.addObject("advertisingRequired", advertisingRequired);
      view.addObject("helpEnabled", properties.getOrDefault(ConfigProperties.HELP_ENABLED));

      // Title and footer fall back to an empty string when the portal has no such message in the
      // current language.
      view.addObject("siteTitle", messages.getOrDefault(MessageName.TITLE, ""));
      view.addObject("siteDescr", messages.getOrDefault(MessageName.FOOTER, ""));

      // Every button and field label follows one rule: the portal's own message for the current
      // language, or the bundle text when that message is missing, empty or only whitespace, as
      // defaultIfBlank treats all three alike.
      String authLoginButtonTitle =
          StringUtils.defaultIfBlank(
              messages.get(MessageName.INDEX_LOGIN_FIELD_LABEL),
              MessageService.getMessage("page.index.username.label"));
      view.addObject("indexNameFieldLabel", authLoginButtonTitle);
      //PMS авторизация
      String pmsAuthLoginButtonTitle =
          StringUtils.defaultIfBlank(
              messages.get(MessageName.INDEX_PMS_LOGIN_FIELD_LABEL),
              MessageService.getMessage("page.index.pms.username.label"));
      view.addObject("indexPmsNameFieldLabel", pmsAuthLoginButtonTitle);

      String authPasswordButtonTitle =
          StringUtils.defaultIfBlank(
              messages.get(MessageName.INDEX_PASSWORD_FIELD_LABEL),
              MessageService.getMessage("page.index.password.label"));
      view.addObject("indexPasswordFieldLabel", authPasswordButtonTitle);

      //PMS авторизация
      String pmsAuthPasswordButtonTitle =
          StringUtils.defaultIfBlank(
            messages.get(MessageName.INDEX_PMS_PASSWORD_FIELD_LABEL),
            MessageService.getMessage("page.index.pms.password.label"));
      view.addObject("indexPmsPasswordFieldLabel", pmsAuthPasswordButtonTitle);

      String authButtonLabel =
          StringUtils.defaultIfBlank(
              messages.get(MessageName.INDEX_AUTHENTICATE_BUTTON),
              MessageService.getMessage("page.index.login"));
      view.addObject("indexAuthButtonLabel", authButtonLabel);

      //PMS авторизация
      String pmsAuthButtonLabel =
          StringUtils.defaultIfBlank(
            messages.get(MessageName.INDEX_PMS_AUTHENTICATE_BUTTON),
            MessageService.getMessage("page.index.login.pms"));
      view.addObject("indexPmsAuthButtonLabel", pmsAuthButtonLabel);

      String regButtonLabel =
          StringUtils.defaultIfBlank(
              messages.get(MessageName.INDEX_REGISTRATION_BUTTON),
              MessageService.getMessage("page.index.registration"));

      view.addObject("indexRegisterButtonLabel", regButtonLabel);

      // This label takes the same portal message as the registration button. The bundle key
      // page.index.email is used only when that message is blank.
      String emailAuthButtonLabel =
          StringUtils.defaultIfBlank(
              messages.get(MessageName.INDEX_REGISTRATION_BUTTON),
              MessageService.getMessage("page.index.email"));

      view.addObject("indexRegisterEmailButtonLabel", emailAuthButtonLabel);

      String allowedDomainsStr = properties.getOrDefault(ConfigProperties.EMAIL_SECURITY_DOMAINS);
      List<String> allowedDomains = new ArrayList<>();
      // The comma-separated setting becomes trimmed entries. For example, " a.com , b.org" gives
      // [a.com, b.org], and "a.com,,b.org" keeps an empty entry between them. A null or blank
      // setting gives an empty list, never null.
      if (StringUtils.isNotBlank(allowedDomainsStr)) {
        for (String allowedDomain : allowedDomainsStr.split(",")) {
          allowedDomains.add(allowedDomain.trim());
        }
      }

      view.addObject("allowedDomains", allowedDomains);

      // Kept as a Boolean object, so whatever getOrDefault returns, including null, is passed to
      // the template unchanged.
      Boolean placeholderPhoneEnable =
          properties.getOrDefault(ConfigProperties.PLACEHOLDER_PHONE_ENABLED);
      view.addObject("indexPlaceholderPhoneEnable", placeholderPhoneEnable);

      view.addObject(
          "authFormTitleHtml",
          ServletTools.getPortalResourcePath(portal, LinkName.PAGE_INDEX_AUTH_FORM_TITLE, language));
      //PMS авторизация
      view.addObject(
        "pmsAuthFormTitleHtml",
        ServletTools.getPortalResourcePath(portal, LinkName.PAGE_INDEX_PMS_AUTH_FORM_TITLE, language));
      view.addObject("promoImageTimeout", properties.getOrDefault(ConfigProperties.PROMO_START_TIMEOUT));
      // Set to true on every index page this method builds. No property controls it.
      view.addObject("needPromo", true);
      String adCheckboxTitle =
          StringUtils.defaultIfBlank(
              messages.get(MessageName.INDEX_ADVERTISING_APPROVAL),
              MessageService.getMessage("page.index.advertisement.approval"));
      view.addObject("adCheckboxTitle", adCheckboxTitle);

      view.addObject("fanIdAuthEnabled", fanIdAuth);

      // Logged as a success only after the whole model has been built. Early returns and the
      // no-methods error never reach this line.
      authLogger.logSuccess(AuthLogger.Step.INDEX, session);
      return view;
    } finally {
      // Stops the watch and logs at debug whatever way the try block ended.
      watch.stop();
      logger.debug(() -> "Prepare /index page: " + watch);
    }
  }

  /**
   * Writes a new captcha straight to the response and returns no view. The length comes from the
   * portal's own configuration group, or its default when unset.
   */
  @WrapRequest
  @RequestMapping(path = "/captcha", method = RequestMethod.GET)
  public void generateCaptcha(HttpServletRequest request, HttpServletResponse response)
      throws IOException {

    Portal portal = PortalLoad.getPortal(request);

    // Reads a single property from the portal-specific group, unlike indexPage, which loads the
    // full Values set for the portal.
    PropertyGroup configGroup = propertiesDao.getGroup(Module.VP_CONFIG, portal.getId());

    int captchaLength =
        propertiesDao.getSingleValueOrDefault(configGroup, ConfigProperties.CAPTCHA_LENGTH);

    HttpSession session = request.getSession();

    CaptchaUtils.setCaptcha(session, response, captchaLength);
  }

  /**
   * Returns a forward to /welcome when MAC authentication succeeds. Returns a forward to
   * /auth-error with "deactivated" set when the account service is locked. Returns null for any
   * other CyberixException, which is only logged at debug. Exceptions that are not CyberixException
   * propagate to the caller.
   */
  @Nullable
  private ModelAndView tryMacAuth(
      HttpServletRequest request, Portal portal, String clientMac, String ssid, String domain, String nasMac) {
    try {
      // The hotspot key combines the client MAC, the portal name, and the SSID with the user
      // domain. Each of these comes from the router session in indexPage and may be null there.
      HotspotKey key = new HotspotKey(clientMac, portal.getName(), new NameDomain(ssid, domain));
      authenticator.authenticateMac(request, key, nasMac);
      authLogger.logSuccess(AuthLogger.Step.INDEX_PAGE_MAC_AUTH, request.getSession());
      // Reached only when authenticateMac returns without throwing. It also records a separate
      // INDEX_PAGE_MAC_AUTH success, in addition to the INDEX success that indexPage logs.
      return new ModelAndView("forward:/welcome");
    } catch (CyberixException ee) {
      logger.debug(() -> "Failed auth by mac: '" + clientMac + "'. " + ee.getMessage());
      // The locked-account case is recognized only by an exact match on the message key. Any other
      // LocalizedException falls through to the null return like other CyberixExceptions.
      if (ee instanceof LocalizedException
          && ((LocalizedException) ee).getMessageKey().equals("auth.commander.account.service.locked")) {
        ModelAndView authErrorView = new ModelAndView("forward:/auth-error");
        // The "deactivated" flag goes into the forwarded model so that the error page can tell a
        // locked account apart from other errors.
        authErrorView.addObject("deactivated", true);
        authLogger.logFail(AuthLogger.Step.INDEX_PAGE_MAC_AUTH, request.getSession(), AuthLogger.Reason.ACCOUNT_LOCKED);
        return authErrorView;
      }
    }
    return null;
  }

  @Nullable
  private ModelAndView tryBrasAuthByLink(RouterSession session, HttpServletRequest request) {
    if (session.getRouter() == Router.BRAS) {
      String origUrl = request.getParameter("origUrl");
      if (StringUtils.isNotEmpty(origUrl)) {
        String authUrlPassword = portalUrlHelper.getPasswordFromAuthUrl(origUrl, request);
        if (authUrlPassword != null) {
          return new ModelAndView("redirect:/auth/" + authUrlPassword);
        }
      }
    }
    return null;
  }
}
