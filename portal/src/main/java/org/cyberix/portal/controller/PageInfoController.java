/*
 * Serves GET endpoints for informational pages (agreement, privacy policy, rtk payment rules,
 * help, promo agreement). Each one renders a view whose only model entry, customContentUrl, points
 * at a portal-specific resource for the current locale. Most handlers take the portal resolved for
 * the request through PortalLoad. The privacy policy handler instead looks up the portal named
 * "default" through the portals DAO. Every handler throws NullPointerException when its portal is
 * null, before building any view.
 */
package org.cyberix.portal.controller;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.cyberix.portal.app.pipeline.WrapRequest;
import org.cyberix.portal.app.pipeline.stages.PortalLoad;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.resource.LinkName;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PortalsDao;
import org.cyberix.portal.tools.LocaleUtils;
import org.cyberix.portal.tools.ServletTools;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class PageInfoController {

  /**
   * Used only by privacyPolicyPage; every other handler gets its portal from the request instead.
   */
  private final PortalsDao portalsDao;

  public PageInfoController(PortalDatabase database) {
    portalsDao = database.getPortals();
  }

  @RequestMapping(path = "/agreement", method = RequestMethod.GET)
  @WrapRequest(loadCustomParts = true)
  public ModelAndView agreementPage(HttpServletRequest request) {
    // Takes the portal resolved for this request by PortalLoad; the null check below stops the
    // handler before ServletTools would dereference it.
    Portal portal = PortalLoad.getPortal(request);
    Objects.requireNonNull(portal, "portal not found");
    return new ModelAndView("info").addObject("customContentUrl",
        ServletTools.getPortalResourcePath(portal, LinkName.PAGE_AGREEMENT,
            LocaleUtils.getCurrent()));
  }

  @RequestMapping(path = "/privacy-policy", method = RequestMethod.GET)
  @WrapRequest(loadCustomParts = true)
  public ModelAndView privacyPolicyPage() {
    // Ignores which portal served the request: the privacy policy content always comes from the
    // portal named "default", so every portal shows the same page.
    Portal portal = portalsDao.findByName("default");
    Objects.requireNonNull(portal, "default portal not found");
    return new ModelAndView("privacy-policy").addObject("customContentUrl",
        ServletTools.getPortalResourcePath(portal, LinkName.PAGE_PRIVACY_POLICY,
            LocaleUtils.getCurrent()));
  }

  @RequestMapping(path = "/rtk-payment-rules", method = RequestMethod.GET)
  @WrapRequest(loadCustomParts = true)
  public ModelAndView rtkPaymentRulesPage(HttpServletRequest request) {
    Portal portal = PortalLoad.getPortal(request);
    Objects.requireNonNull(portal, "default portal not found");
    return new ModelAndView("rtk-payment-rules").addObject("customContentUrl",
        ServletTools.getPortalResourcePath(portal, LinkName.RTK_PAYMENT_RULES,
            LocaleUtils.getCurrent()));
  }

  @RequestMapping(path = "/help", method = RequestMethod.GET)
  @WrapRequest(loadCustomParts = true)
  public ModelAndView helpPage(HttpServletRequest request) {
    Portal portal = PortalLoad.getPortal(request);
    Objects.requireNonNull(portal, "portal not found");
    return new ModelAndView("help").addObject("customContentUrl",
        ServletTools.getPortalResourcePath(portal, LinkName.PAGE_HELP,
            LocaleUtils.getCurrent()));
  }

  @RequestMapping(path = "/promo-agreement", method = RequestMethod.GET)
  @WrapRequest(loadCustomParts = true)
  public ModelAndView promoAgreementPage(HttpServletRequest request) {
    Portal portal = PortalLoad.getPortal(request);
    Objects.requireNonNull(portal, "portal not found");
    // Reuses the "info" view of agreementPage; only the LinkName passed differs, so the view
    // renders whichever resource URL it receives.
    return new ModelAndView("info").addObject("customContentUrl",
        ServletTools.getPortalResourcePath(portal, LinkName.PAGE_PROMO_AGREEMENT,
            LocaleUtils.getCurrent()));
  }

}
