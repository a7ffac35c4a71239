/*
 * Renders the login page for GET /login by copying request parameters into the view model and
 * adding portal messages and captcha state. The handler resolves the portal from the request, then
 * loads all of its messages for the current locale and its VP_CONFIG property group. It records a
 * successful LOGIN step in the auth log before returning. Optional parameters are turned into
 * empty strings, so the view never sees null for them. The mandatory login parameter is passed
 * through unchanged as hiddenLogin.
 */
package org.cyberix.portal.controller;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.portal.app.pipeline.WrapRequest;
import org.cyberix.portal.app.pipeline.stages.PortalLoad;
import org.cyberix.portal.captcha.CaptchaUtils;
import org.cyberix.portal.core.MessageName;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PropertyGroup;
import org.cyberix.portal.core.property.modules.ConfigProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.MessagesDao;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.log.AuthLogger;
import org.cyberix.portal.object.MessageTemplate;
import org.cyberix.portal.tools.LocaleUtils;
import org.cyberix.portal.tools.ServletTools;
import org.cyberix.portal.web.commons.MessageService;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class PageLoginController {

  private final AuthLogger authLogger;

  private final MessagesDao messagesDao;
  private final PropertiesDao propertiesDao;

  /**
   * Both DAOs are taken from the shared database object once, at construction, and reused for
   * every request.
   */
  public PageLoginController(PortalDatabase database, AuthLogger authLogger) {
    messagesDao = database.getMessages();
    propertiesDao = database.getProperties();
    this.authLogger = authLogger;
  }

  @RequestMapping(value = "/login", method = RequestMethod.GET)
  @WrapRequest(loadCustomParts = true)
  public ModelAndView login(HttpServletRequest request,
      @RequestParam("login") String login,
      @RequestParam(name = "password", required = false) String password,
      @RequestParam(name = "hint", required = false) String hint,
      @RequestParam(name = "checkStatus", required = false) String checkStatus,
      @RequestParam(name = "checkStatusUrl", required = false) String checkStatusUrl,
      @RequestParam(name = "authType", required = false) String authType,
      @RequestParam(name = "smsEmailAttemptsPeriod", required = false) String smsEmailAttemptsPeriod,
      @RequestParam(name = "country", required = false) String country,
      @RequestParam(name = "code", required = false) String code
  ) {
    Portal portal = PortalLoad.getPortal(request);
    // Loaded once per request; the TITLE and FOOTER entries fill siteTitle and siteDescr, and each
    // falls back to an empty string when the portal lacks that message.
    Map<MessageName, String> messages =
        messagesDao.getAllMessages(portal.getId(), LocaleUtils.getCurrent());
    PropertyGroup configGroup = propertiesDao
        .getGroup(org.cyberix.portal.core.property.Module.VP_CONFIG, portal.getId());

    // The property value is unboxed here; a null value would throw.
    boolean captchaEnabled = propertiesDao.getSingleValueOrDefault(configGroup, ConfigProperties.CAPTCHA_ENABLED);

    // Logged as a success as soon as the page is built, because this handler checks no
    // credentials; it only prepares the form.
    authLogger.logSuccess(AuthLogger.Step.LOGIN, request.getSession());
    // checkStatus becomes true whenever the parameter is present, even when it is empty
    // (?checkStatus= gives true). authUrl is decided by MessageTemplate from the portal's messages
    // and the default SMS template text. needCaptcha needs both the portal-wide CAPTCHA_ENABLED
    // setting and CaptchaUtils judging this session to need one; with the setting off, the session
    // check is skipped entirely.
    return new ModelAndView("login")
        .addObject("siteTitle", messages.getOrDefault(MessageName.TITLE, ""))
        .addObject("siteDescr", messages.getOrDefault(MessageName.FOOTER, ""))
        .addObject("hiddenLogin", login)
        .addObject("password", StringUtils.defaultString(password))
        .addObject("message", StringUtils.defaultString(hint))
        .addObject("checkStatus", checkStatus != null)
        .addObject("checkStatusUrl", StringUtils.defaultString(checkStatusUrl))
        .addObject("authType", StringUtils.defaultString(authType))
        .addObject("smsEmailAttemptsPeriod",
            StringUtils.defaultString(smsEmailAttemptsPeriod))
        .addObject("country", StringUtils.defaultString(country))
        .addObject("authUrl",
            MessageTemplate.containsAuthUrl(portal, messagesDao, LocaleUtils.getCurrent(),
                MessageService.getMessage("sms.template.default")))
        .addObject("code", StringUtils.defaultString(code))
        .addObject("needCaptcha", captchaEnabled && CaptchaUtils.isCaptchaNeeded(request.getSession()))
        .addObject("captchaSrc", ServletTools.getRelativeCaptchaPath());
  }

}
