/*
 * Saves which tariffs are linked to a portal, based on the checkboxes ticked in the form. handle
 * finds the portal from the request and checks tariff write authority. It then asks NbiClient for
 * the full tariff list and builds a TariffLink for every tariff whose code appears as a request
 * parameter. BRAS tariffs go in one list and all other tariffs go in a second list. Both lists are
 * stored together, each non-empty group gets its own action-log entry, and the two caches are
 * cleared. A success message is then put into the session. Failures other than CyberixException
 * are logged and wrapped in a tariff-specific error.
 */
package org.cyberix.portal.admin.handler;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.admin.auth.Authorities;
import org.cyberix.portal.admin.bean.UserBean;
import org.cyberix.portal.admin.bean.UserBeanSecurityContext;
import org.cyberix.portal.admin.components.NbiClient;
import org.cyberix.portal.admin.log.PortalAction;
import org.cyberix.portal.admin.log.UserActionsLogger;
import org.cyberix.portal.admin.service.MessageService;
import org.cyberix.portal.admin.service.PortalService;
import org.cyberix.portal.admin.tools.AuthorityTools;
import org.cyberix.portal.commons.rpc.PortalCache;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.TariffLink;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.TariffLinksDao;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.exception.SystemErrorException;
import org.cyberix.portal.object.RadiusTariff;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.request.ServletRequestAttributes;

@AsyncHandler(action = "change_tariffs")
public class ChangeTariffsHandler extends AbstractConstructorHandler {

    private static final Logger logger = LogManager.getFormatterLogger(ChangeTariffsHandler.class);

    private final TariffLinksDao tariffLinksDao;

    private final PortalService portalService;

    private final NbiClient nbiClient;

    private final UserActionsLogger userActionsLogger;

    @Autowired
    public ChangeTariffsHandler(PortalDatabase portalDatabase,
                                PortalService portalService, NbiClient nbiClient,
                                UserActionsLogger userActionsLogger) {
        super(portalDatabase);
        // The tariff-links DAO is taken from the database once, when the handler is built.
        this.tariffLinksDao = portalDatabase.getTariffLinks();
        this.portalService = portalService;
        this.nbiClient = nbiClient;
        this.userActionsLogger = userActionsLogger;
    }

    @Override
    public Void handle(ServletRequestAttributes servletRequestAttributes) throws CyberixException {

        HttpServletRequest request = servletRequestAttributes.getRequest();

        Portal portal = getPortal(request);
        // Write authority is checked before NbiClient is called or anything is stored.
        AuthorityTools.checkWriteAuthority(Authorities.PORTAL_TARIFFS, portal);

        UserBean userBean = UserBeanSecurityContext.getCurrentUser();

        try {
            // Only tariffs returned here can be selected. A request parameter naming any other
            // code is ignored.
            List<RadiusTariff> allTariffs = nbiClient.getFullTariffList(portal, userBean);

            List<TariffLink> selectedApTariffs = new ArrayList<>();
            List<TariffLink> selectedBrasTariffs = new ArrayList<>();

            for (RadiusTariff radiusTariff : allTariffs) {
                // A tariff counts as selected whenever a parameter named after its code is
                // present, even if its value is empty.
                if (request.getParameter(radiusTariff.getCode()) != null) {
                    String code = radiusTariff.getCode();
                    String name = radiusTariff.getName();
                    String type = radiusTariff.getType();
                    // The title falls back in order: the form title, then the tariff description,
                    // then the tariff name. For example, a title of "  " and an empty description
                    // give the name.
                    String title = StringUtils.defaultIfBlank(request.getParameter(code + "_title"), StringUtils.defaultIfBlank(radiusTariff.getDescr(), name));
                    // A missing or non-numeric priority becomes 0. For example, "3" gives 3 and
                    // "x" gives 0.
                    int priority = NumberUtils.toInt(request.getParameter(code + "_priority"));
                    // A blank predicate is stored as "" and never as null.
                    String predicate = StringUtils.defaultIfBlank(request.getParameter(code + "_predicate"), "");
                    TariffLink radiusTariffLink = new TariffLink(code, title);
                    radiusTariffLink.setPriority(priority);
                    radiusTariffLink.setPredicate(predicate);
                    // Only the type "Cyberix-Tariff-Bras" counts as BRAS, and every other type is
                    // treated as an access point tariff.
                    if (type.equals("Cyberix-Tariff-Bras")) {
                        selectedBrasTariffs.add(radiusTariffLink);
                    } else {
                        selectedApTariffs.add(radiusTariffLink);
                    }
                }
            }
            // Access point links come first and BRAS links follow. Each group keeps the order of
            // the NbiClient list.
            List<TariffLink> allSelectedTariffs = new ArrayList<>(selectedApTariffs);
            allSelectedTariffs.addAll(selectedBrasTariffs);

            // Every selected link for the portal is saved in one call. If nothing is ticked, the
            // list passed is empty.
            tariffLinksDao.setLinks(portal.getId(), allSelectedTariffs);

            logUserAction(portal, selectedApTariffs, selectedBrasTariffs);
            // Both caches are cleared only after the write, so later reads pick up the new links.
            portalService.invalidateCache(PortalCache.TARIFF_LINKS);
            nbiClient.invalidateCache();
            // Unlike the settings handlers, this one writes no AJAX reply. It reports success
            // through the "success" session attribute.
            servletRequestAttributes.getRequest().getSession().setAttribute("success", MessageService.getMessage("common.data.saved"));

        } catch (CyberixException ex) {
            throw ex;
        } catch (Exception t) {
            // Any other failure, from NbiClient, the DAO or the caches, is logged and turned into
            // the localized tariff-change error.
            logger.error("System error while tariff modify", t);
            throw new SystemErrorException(t, new Object[]{MessageService.getMessage("vptariffsmanage.tariffs.change_error")});
        }
        return null;
    }

    /**
     * Each group is logged separately and only when it is non-empty. If nothing is selected,
     * nothing is logged.
     */
    private void logUserAction(Portal portal, List<TariffLink> selectedApTariffs, List<TariffLink> selectedBrasTariffs) {
        if (!selectedApTariffs.isEmpty()) {
            logUserAction(portal, PortalAction.TARIFFS_EDIT, selectedApTariffs);
        }
        if (!selectedBrasTariffs.isEmpty()) {
            logUserAction(portal, PortalAction.BRAS_TARIFFS_EDIT, selectedBrasTariffs);
        }
    }

    private void logUserAction(Portal portal, PortalAction action, List<TariffLink> selectedTariffs) {
        // For example, selected codes "a" and "b" give "selected-tariffs:a,b".
        String message = "selected-tariffs:" + selectedTariffs.stream().map(TariffLink::getCode).collect(Collectors.joining(","));
        userActionsLogger.log(action, portal, message);
    }
}
