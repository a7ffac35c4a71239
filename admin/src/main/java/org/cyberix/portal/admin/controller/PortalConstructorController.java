/*
 * Serves the admin pages and the admin actions posted from them. Posted actions look up a
 * ConstructorHandler by the "action" parameter, read the portal name from the Referer's "vp" query
 * parameter, and store failures as "warning" or "error" session attributes. handleMainPage, the
 * login page builder and the login redirect read those attributes, and the first two remove them
 * afterwards. The main page picks a portal (the "vp" parameter, then the session's last used
 * portal, then a fallback), saves it as the last used one, and resolves edit and demo languages
 * from the portal's enabled language set. Title, favicon and Wi-Fi cab URLs are built from the
 * stored module properties on each request.
 */
package org.cyberix.portal.admin.controller;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.admin.auth.Authorities;
import org.cyberix.portal.admin.bean.EpcSession;
import org.cyberix.portal.admin.bean.MenuItem;
import org.cyberix.portal.admin.bean.UserBean;
import org.cyberix.portal.admin.bean.UserBeanSecurityContext;
import org.cyberix.portal.admin.components.SsoConfiguration;
import org.cyberix.portal.admin.handler.HandlerRegistry;
import org.cyberix.portal.admin.handler.spec.ConstructorHandler;
import org.cyberix.portal.admin.service.MessageService;
import org.cyberix.portal.admin.tools.AjaxTools;
import org.cyberix.portal.admin.tools.PortalTools;
import org.cyberix.portal.captcha.CaptchaUtils;
import org.cyberix.portal.core.AccessScope;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.core.PropertyGroup;
import org.cyberix.portal.core.ResourceLink;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.ConfigProperties;
import org.cyberix.portal.core.property.modules.EpcProperties;
import org.cyberix.portal.core.property.modules.LangProperties;
import org.cyberix.portal.core.property.modules.WifiCabProperties;
import org.cyberix.portal.core.property.values.LanguageSet;
import org.cyberix.portal.core.queries.FetchResult;
import org.cyberix.portal.core.resource.LinkKey;
import org.cyberix.portal.core.resource.LinkName;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PortalsDao;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.database.dao.ResourceLinksDao;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.exception.MessageException;
import org.cyberix.portal.object.NameDomain;
import org.cyberix.portal.tools.ServletTools;
import org.cyberix.portal.web.commons.exceptions.NotFoundException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Controller;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StopWatch;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.util.HtmlUtils;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Controller for handling user portal creation and modification
 */
@Controller
public class PortalConstructorController {
  private static final Logger logger = LogManager.getFormatterLogger(PortalConstructorController.class);
  /**
   * Passed as the row limit when fetching portals without tariffs for the main page; the total
   * count is added to the model separately from the fetched items.
   */
  private static final int ROW_LIMIT_PORTALS_WITHOUT_TARIFFS = 10;
  private static final Map<String, String> APP_LOCALES;

  static {
    // A LinkedHashMap keeps the language chooser in the order en, ru, kk; the wrapped map cannot
    // be changed later.
    Map<String, String> appLocales = new LinkedHashMap<>();
    appLocales.put("en", "English");
    appLocales.put("ru", "Русский");
    appLocales.put("kk", "Қазақ");
    APP_LOCALES = Collections.unmodifiableMap(appLocales);
  }

  private final PortalTools portalTools;
  private final PortalsDao portalsDao;
  private final PropertiesDao propertiesDao;
  private final ResourceLinksDao resourceLinksDao;
  private final SsoConfiguration ssoConfiguration;
  private final HandlerRegistry handlerRegistry;

  public PortalConstructorController(PortalTools portalTools, PortalDatabase database,
                                     SsoConfiguration ssoConfiguration, HandlerRegistry handlerRegistry) {
    this.portalTools = portalTools;
    portalsDao = database.getPortals();
    propertiesDao = database.getProperties();
    resourceLinksDao = database.getResourceLinks();
    this.ssoConfiguration = ssoConfiguration;
    this.handlerRegistry = handlerRegistry;
  }

  /**
   * The processing of all requests in the administrative interface for the same page
   *
   * @return Implementation of this method must redirect
   * to the same page that was loaded
   */
  @RequestMapping(value = "/admin", method = RequestMethod.POST)
  public String modifyAction(@RequestHeader("Referer") String referer,
                             HttpServletRequest request, HttpServletResponse response) {
    ServletTools.setResponseHeader(response);

    final StopWatch watch = new StopWatch();

    watch.start();

    // An empty or missing action is rejected before the Referer is parsed, so no handler runs.
    String action = request.getParameter("action");

    logger.debug("Action: '%s'", action);

    try {
      if (action == null || action.isEmpty()) {
        throw new MessageException("Unknown action");
      }

      // Stored as a request attribute because handlers receive only the request attributes, not
      // this controller's locals.
      final String portalName = getPortalNameByReferer(referer);

      request.setAttribute("portalName", portalName);

      final ConstructorHandler handler = handlerRegistry.getHandler(action);

      logger.debug("handler = %s", handler);

      if (handler == null) {
        throw new MessageException(MessageService.getMessage("error.system"), action);
      }

      // The current request's attributes give the handler access to the request, the response and
      // the "portalName" attribute set above.
      handler.handle((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes());

      watch.stop();

      logger.debug("Finish in %d ms. Status: %s", watch.getTotalTimeMillis(), "OK");
    } catch (MessageException e) {
      // The watch is usually still running when an exception lands here; the check avoids stopping
      // it twice, which StopWatch refuses with an exception.
      if (watch.isRunning()) watch.stop();
      logger.error("Finish in %d ms. Status: %s", watch.getTotalTimeMillis(), "FAILED");

      // Session messages survive the redirect and are shown once by the main page, which removes
      // them after reading.
      request.getSession().setAttribute("warning", e.getMessage());
    } catch (AccessDeniedException | CyberixException ade) {
      if (watch.isRunning()) watch.stop();
      logger.error("Finish in %d ms. Status: %s", watch.getTotalTimeMillis(), "FAILED");

      request.getSession().setAttribute("error", ade.getMessage());
    } catch (final Exception e) {
      if (watch.isRunning()) watch.stop();
      logger.error("Finish in %d ms. Status: %s", watch.getTotalTimeMillis(), "FAILED");

      // Unexpected exceptions are reported through the generic formatted system message that
      // includes their own message text.
      request.getSession().setAttribute("error",
          MessageService.getMessage("error.system.fmt", e.getMessage()));
    }

    // Every outcome, success or failure, redirects to the page that posted the action.
    return "redirect:" + referer;
  }

  /**
   * Some actions may be asynchronously
   */
  @RequestMapping(value = "/async", method = RequestMethod.POST)
  public void asyncAction(@RequestHeader("Referer") String referer,
                          HttpServletRequest request, HttpServletResponse response) throws IOException {
    ServletTools.setResponseHeader(response);

    final StopWatch watch = new StopWatch();

    watch.start();

    final String action = request.getParameter("action");

    logger.trace("Action: '%s'", action);

    String errorMessage = null;

    ConstructorHandler handler = null;

    try {
      if (action == null || action.isEmpty()) {
        // An empty action is reported as a warning through AjaxTools like any other
        // MessageException, rather than as an error status.
        throw new MessageException(new Object[0]);
      }

      request.setAttribute("portalName", getPortalNameByReferer(referer));

      handler = handlerRegistry.getHandler(action);

      if (handler == null) {
        throw new MessageException(MessageService.getMessage("system.command_unknown", action));
      }

      handler.handle((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes());
    } catch (MessageException e) {
      errorMessage = e.getMessage();

      // Unlike the /admin action, results are written straight to the response here, since the
      // caller is an asynchronous request that gets no redirect.
      AjaxTools.sendWarning(errorMessage, response);
    } catch (final AccessDeniedException ade) {
      logger.error(ade.getMessage());

      AjaxTools.sendError(HttpStatus.BAD_REQUEST.value(), ade.getMessage(), response);
    } catch (final Exception e) {
      logger.error("Error during request handling", e);

      errorMessage = MessageService.getMessage("error.system.fmt", e.getMessage());

      AjaxTools.sendError(HttpStatus.BAD_REQUEST.value(), errorMessage, response);
    }

    // Reached once after every path because each catch handles its exception, so the watch is
    // stopped exactly once.
    watch.stop();

    // The status is "FAILED" only when errorMessage was set by one of the catch blocks.
    logger.debug("Finish handing %s with %s in %d ms. Status: %s",
        action, handler, watch.getTotalTimeMillis(), errorMessage == null ? "OK" : "FAILED");
  }

  private static String getPortalNameByReferer(final String referer) {
    // The Referer must be an absolute http or https URL; otherwise fromHttpUrl throws, and the
    // calling action reports it as an error. For a referer whose query is "vp=shop&menu=X" the
    // result is "shop"; without "vp" it is null.
    MultiValueMap<String, String> queryParams = UriComponentsBuilder.fromHttpUrl(referer).build().getQueryParams();
    return queryParams.getFirst("vp");
  }

  // ---------------------------------
  // Page handlers
  // ---------------------------------

  @RequestMapping("/")
  public ModelAndView handleRoot() {
    // The root path sends the browser to the main page, so a redirect to "" ends up there as well.
    return new ModelAndView("redirect:main.htm");
  }

  @RequestMapping("/main.htm")
  public ModelAndView handleMainPage(HttpServletRequest request) {
    final ModelAndView result = new ModelAndView("main");
    final HttpSession session = request.getSession();

    result.addObject("defaultPortalName", "default");
    // The messages left by modifyAction are moved into the model and then removed, so each is
    // shown on one page load only.
    result.addObject("errorMsg", session.getAttribute("error"));
    result.addObject("warningMsg", session.getAttribute("warning"));
    result.addObject("successMsg", session.getAttribute("success"));

    session.removeAttribute("error");
    session.removeAttribute("warning");
    session.removeAttribute("success");

    UserBean userBean = UserBeanSecurityContext.getCurrentUser();
    // A user with no scopes is shown the root scope's domain.
    AccessScope userScope = userBean.getScopes().stream().findFirst().orElse(AccessScope.ROOT);
    result.addObject("userDomain", userScope.toDomainString());

    final Portal portal = selectPortal(request, userBean);

    // Either an explicit "vp" naming a missing or inaccessible portal, or no default portal in the
    // fallback path, ends in a 404.
    if (portal == null) {
      throw new ResponseStatusException(HttpStatus.NOT_FOUND);
    }

    result.addObject("portal", toNameDomain(portal));
    request.setAttribute("portalObject", portal);
    // Remembering the portal lets a later visit without "vp" reopen it through selectPortal.
    EpcSession.forHttpSession(request.getSession()).setLastUsedPortalName(portal.getName());

    final MenuItem menu = selectMenu(request);
    result.addObject("menu", menu);

    setTitleAndFavicon(result, request);

    result.addObject("portalFilter", session.getAttribute("portal.filter"));

    String userLanguage = LocaleContextHolder.getLocale().getLanguage();
    // A locale outside the three supported ones, such as "de", falls back to English for the
    // interface.
    if (!APP_LOCALES.containsKey(userLanguage)) {
      userLanguage = "en";
    }
    result.addObject("userLanguage", new ImmutablePair<>(userLanguage, APP_LOCALES.get(userLanguage)));
    result.addObject("appLocales", APP_LOCALES);

    // The favicon is looked up in the interface language, not the portal edit language.
    final ResourceLink faviconLink = getCurrentPortalFavicon(portal, userLanguage);

    long updated;
    String faviconCropParams;

    // With no favicon link, the timestamp 0 and empty crop parameters "{}" are sent to the view.
    if (faviconLink == null) {
      updated = 0L;
      faviconCropParams = "{}";
    } else {
      updated = faviconLink.getUpdated().getEpochSecond();
      faviconCropParams = faviconLink.getParams();
    }

    result.addObject("portalFaviconCropParams", faviconCropParams);
    result.addObject("portalFaviconUpdated", updated);

    Map<PortalLanguage, String> enabledLanguages = getEnabledLanguages(portal);
    String editLanguage = getEditLanguage(request, enabledLanguages.keySet());
    // When editing all languages, the demo shows the portal's default language.
    String demoLanguage = editLanguage.equals("all") ? getDefaultLanguage(portal).getTag() : editLanguage;
    // If the chosen demo language is not enabled, the first enabled one is used. The map is not
    // empty, because getEnabledLanguages replaces an empty set with LanguageSet.UNIVERSE.
    if (!enabledLanguages.containsValue(demoLanguage)) {
      demoLanguage = enabledLanguages.values().iterator().next();
    }

    result.addObject("portalLocales", enabledLanguages.keySet());
    result.addObject("editLanguage", editLanguage);
    result.addObject("demoLanguage", demoLanguage);
    request.setAttribute("editLanguage", editLanguage);
    request.setAttribute("demoLanguage", demoLanguage);
    // The raw "lang" parameter is exposed as-is, next to the resolved edit language.
    request.setAttribute("lang", request.getParameter("lang"));

    result.addObject("portalCount", portalsDao.count(userBean.getScopes()));
    FetchResult<Portal> portalsWithoutTariffs = portalTools.getPortalsWithoutTariffs(userBean, ROW_LIMIT_PORTALS_WITHOUT_TARIFFS);
    result.addObject("portalsWithoutTariffsCount", portalsWithoutTariffs.getTotalCount());
    result.addObject("portalsWithoutTariffs", portalsWithoutTariffs.getAllItems());

    return result;
  }

  @RequestMapping("/403.htm")
  public ModelAndView handle403Page() {
    return new ModelAndView("40x").addObject("errorCode", 403);
  }

  @RequestMapping("/404.htm")
  public ModelAndView handle404Page() {
    return new ModelAndView("40x").addObject("errorCode", 404);
  }

  @RequestMapping("/error.htm")
  public ModelAndView handleErrorPage() {
    return new ModelAndView("error");
  }

  /**
   * Builds the login page for anonymous users; both the plain and the local login pages use it.
   */
  private ModelAndView createModelAndViewForAnonymous(HttpServletRequest request) {
    final HttpSession session = request.getSession();
    final ModelAndView model = new ModelAndView("login");

    setTitleAndFavicon(model, request);

    model.addObject("captchaNeeded", captchaNeeded(session));

    // The "expired" parameter takes priority over any stored error, and the stored error is
    // removed in either case.
    if (request.getParameter("expired") != null) {
      model.addObject("errorMsg", MessageService.getMessage("user.session_expired"));
    } else {
      model.addObject("errorMsg", session.getAttribute("error"));
    }

    session.removeAttribute("error");

    return model;
  }

  @RequestMapping("/login.htm")
  public ModelAndView handleLoginPage(HttpServletRequest request) {
    final HttpSession session = request.getSession();
    final ModelAndView model;

    if (!UserBean.isAuthenticated()) {
      // With SSO enabled, anonymous users go to the SSO login instead of the local form.
      if (ssoConfiguration.isEnabled()) {
        model = new ModelAndView("redirect:sso");
      } else {
        model = createModelAndViewForAnonymous(request);
      }
    } else {
      // Already logged-in users are redirected to the root, which leads on to main.htm.
      model = new ModelAndView("redirect:");

      model.addObject("errorMsg", session.getAttribute("error"));
    }

    return model;
  }

  @RequestMapping("/local_auth")
  public ModelAndView handleLocalLoginPage(HttpServletRequest request) {
    // The local login page exists only alongside SSO; without SSO the normal login flow is used.
    if (!ssoConfiguration.isEnabled()) {
      return new ModelAndView("redirect:");
    }

    if (!ssoConfiguration.isLocalLoginAllowed()) {
      logger.debug("Local login is disabled");

      // Renders the 40x view with code 403; no HTTP status is set here.
      return handle403Page();
    }

    final HttpSession session = request.getSession();
    final ModelAndView model;

    if (!UserBean.isAuthenticated()) {
      model = createModelAndViewForAnonymous(request);
    } else {
      model = new ModelAndView("redirect:");

      model.addObject("errorMsg", session.getAttribute("error"));
    }

    model.addObject("captchaNeeded", captchaNeeded(session));

    return model;
  }

  @RequestMapping("/get-captcha")
  public void getCaptcha(HttpServletRequest request, HttpServletResponse response) throws IOException {
    final HttpSession session = request.getSession();

    // Only a session flagged as needing a captcha gets an image; otherwise the response is left
    // empty.
    if (captchaNeeded(session)) {
      CaptchaUtils.setCaptcha(session, response, 6);
    }
  }

  @RequestMapping("/openCab.htm")
  public ModelAndView handleWifiCab() {
    final UserBean userBean = UserBeanSecurityContext.getCurrentUser();
    final ModelAndView result = new ModelAndView("openCab");

    // The current user's login and password go into the model of the openCab view with the target
    // URL.
    final String name = userBean.getUsername();
    final String password = userBean.getPassword();

    String url = getWifiCabUrl();

    if (ssoConfiguration.isEnabled()) {
      // With SSO on, SSO users go to the cab's SSO entry and local users to its local login.
      final String path = userBean.isSSO() ? "/sso" : "/local_auth";
      url = url + path;
    }

    result.addObject("url", url);
    result.addObject("login", name);
    result.addObject("password", password);

    return result;
  }

  private String getWifiCabUrl() {
    final Values properties = propertiesDao.getProperties(Module.WIFI_CAB);
    final String protocol = properties.getOrDefault(WifiCabProperties.PROTOCOL);
    final String host = HtmlUtils.htmlEscape(properties.getOrDefault(WifiCabProperties.HOST));
    final Integer port = properties.getOrDefault(WifiCabProperties.PORT);

    return String.format("%s://%s:%d/%s", protocol, host, port, "wifi-cab");
  }

  private ModelAndView setTitleAndFavicon(ModelAndView modelAndView, HttpServletRequest request) {
    final Values properties = propertiesDao.getProperties(Module.CONSTRUCTOR);
    final String title = properties.getOrDefault(EpcProperties.TITLE);
    // For a logged-in user the title gets " <name:role>" appended, or " <name>" when the role is
    // null.
    final StringBuilder fullTitle = new StringBuilder(title);

    if (UserBean.isAuthenticated()) {
      final UserBean user = UserBeanSecurityContext.getCurrentUser();
      fullTitle.append(" <").append(user.getUsername());
      if (user.getRole() != null) {
        fullTitle.append(":").append(user.getRole());
      }
      fullTitle.append(">");
    }

    modelAndView.addObject("title", fullTitle.toString());

    final Integer faviconId = properties.get(EpcProperties.FAVICON_ID);

    // A null or negative favicon id falls back to the bundled icon. An id of 7 under context path
    // "/adm" gives "/adm/download/7".
    if (faviconId != null && faviconId >= 0) {
      modelAndView.addObject("faviconPath", request.getContextPath() + "/download/" + faviconId);
    } else {
      modelAndView.addObject("faviconPath", "img/favicon.ico");
    }

    return modelAndView;
  }

  // ---------------------------------
  // Service methods
  // ---------------------------------

  private List<Portal> getAvailablePortals() {
    final UserBean userBean = UserBeanSecurityContext.getCurrentUser();

    // Superusers see every portal under the root scope; others only portals in their own scopes.
    if (userBean.hasAuthority(Authorities.SUPERUSER)) {
      return portalsDao.getAll(AccessScope.ROOT);
    } else {
      return portalsDao.getAll(userBean.getScopes());
    }
  }

  @Nullable
  private Portal selectPortal(HttpServletRequest request, UserBean user) {
    final String requestedPortal = getRequestedPortal(request);

    // An explicit "vp" is never replaced by a fallback; a missing or inaccessible portal yields
    // null.
    if (requestedPortal != null) {
      final Portal portal = portalsDao.findByName(requestedPortal);

      if (portal != null && user.hasAccess(portal.getScope())) {
        return portal;
      } else {
        return null;
      }
    } else {
      final EpcSession session = EpcSession.forHttpSession(request.getSession());
      final String lastUsedPortal = session.getLastUsedPortalName();

      if (lastUsedPortal != null) {
        Portal portal = portalsDao.findByName(lastUsedPortal);

        // A last used portal that was deleted or is no longer accessible is skipped, not reported.
        if (portal != null && user.hasAccess(portal.getScope())) {
          return portal;
        }
      }

      final List<Portal> availablePortals = getAvailablePortals();
      final Portal defaultPortal = portalsDao.findByName("default");

      // Superusers, and users with no available portals, land on the default portal, which may
      // itself be null.
      if (availablePortals.isEmpty() || user.hasAuthority(Authorities.SUPERUSER)) {
        return defaultPortal;
      }

      // Other users get their first available portal that is not the default one, or the default
      // if that is all they have.
      return availablePortals
          .stream()
          .filter(portal -> !portal.equals(defaultPortal))
          .findFirst()
          .orElse(defaultPortal);
    }
  }

  private String getRequestedPortal(HttpServletRequest request) {
    return request.getParameter("vp");
  }

  private static NameDomain toNameDomain(Portal portal) {
    return new NameDomain(portal.getName(), portal.getScope().toDomainString());
  }

  @NotNull
  private String getEditLanguage(HttpServletRequest request, Set<PortalLanguage> enabledLanguages) {
    final EpcSession session = EpcSession.forHttpSession(request.getSession());
    String requestedLanguage = request.getParameter("lang");
    if (requestedLanguage != null) {
      // "all" is stored as-is and means editing every language at once.
      boolean isAllLang = requestedLanguage.equals("all");
      if (!isAllLang) {
        PortalLanguage language = PortalLanguage.ALL_BY_TAG.get(requestedLanguage);
        if (language == null) {
          // A tag that matches no PortalLanguage is a 404, not a fallback.
          throw new NotFoundException("Unknown language: " + requestedLanguage);
        }
        if (!enabledLanguages.contains(language)) {
          // A known but disabled language is replaced by the first enabled one, so with en and ru
          // enabled, lang=kk is stored as "en".
          requestedLanguage = enabledLanguages.iterator().next().getTag();
        }
      }
      session.setEditLanguage(requestedLanguage);
    }
    return session.getEditLanguage();
  }

  private MenuItem selectMenu(HttpServletRequest request) {
    final String requestedMenu = request.getParameter("menu");
    final String requestedPortal = getRequestedPortal(request);

    // Without a "menu" parameter the default menu is returned without a permission check.
    if (requestedMenu != null) {
      MenuItem menu;
      try {
        menu = MenuItem.valueOf(requestedMenu);
      } catch (final IllegalArgumentException e) {
        throw new NotFoundException("No menu with name " + requestedMenu);
      }
      // Menus that need a portal fall back to the default when no "vp" was given. The permission
      // check below then applies to the menu actually chosen.
      if (menu.isNeedPortal() && requestedPortal == null) {
        menu = MenuItem.DEFAULT;
      }
      if (!menu.isPermittedFor(UserBeanSecurityContext.getCurrentUser())) {
        throw new AccessDeniedException("You have no access to " + menu + " section");
      }
      return menu;
    } else {
      return MenuItem.DEFAULT;
    }
  }

  private Map<PortalLanguage, String> getEnabledLanguages(final Portal portal) {
    final PropertyGroup group = propertiesDao.getGroup(Module.LANGUAGES, portal.getId());
    LanguageSet languages = propertiesDao.getSingleValueOrDefault(group, LangProperties.ENABLED_SET);
    // A portal with no enabled languages is treated as having all languages, so callers can take
    // the first entry.
    if (languages.isEmpty()) {
      logger.warn("Portal %s has no enabled languages", portal);
      languages = LanguageSet.UNIVERSE;
    }
    // A LinkedHashMap keeps the set's iteration order, so "first enabled language" elsewhere means
    // the first entry here.
    Map<PortalLanguage, String> result = new LinkedHashMap<>();
    for (PortalLanguage lang : languages) {
      result.put(lang, lang.getTag());
    }
    return result;
  }

  private PortalLanguage getDefaultLanguage(final Portal portal) {
    final PropertyGroup group = propertiesDao.getGroup(Module.VP_CONFIG, portal.getId());
    return propertiesDao.getSingleValueOrDefault(group, ConfigProperties.DEFAULT_LANGUAGE);
  }

  @Nullable
  private ResourceLink getCurrentPortalFavicon(final Portal portal, String language) {
    final LinkKey key = new LinkKey(portal.getId(), LinkName.FAVICON, PortalLanguage.byTag(language));
    final List<ResourceLink> resourceLinks = resourceLinksDao.get(key);

    // Only the first stored link is used when several match the key.
    return resourceLinks.isEmpty() ? null : resourceLinks.get(0);
  }

  private boolean captchaNeeded(final HttpSession session) {
    // A missing attribute means no captcha; a value that is not a Boolean would fail the cast with
    // ClassCastException.
    return Optional.ofNullable(session.getAttribute("captcha.needed"))
        .map(Boolean.class::cast)
        .orElse(false);
  }
}
