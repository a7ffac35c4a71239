/*
 * Handles the "delete_portal" action, which removes either one portal named by "portal" or several
 * named by "portals[]". The caller must hold the MANAGEMENT authority. Each deletion refuses the
 * "default" portal, unknown names and portals outside the user's scopes, and runs the inherited
 * linked-SSID check before deleting. Successful deletions are logged and invalidate the PORTALS
 * cache. A single deletion's error propagates directly, while a batch keeps going and reports all
 * failures together.
 */
package org.cyberix.portal.admin.handler;

import java.io.IOException;
import java.util.StringJoiner;

import javax.servlet.http.HttpServletRequest;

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
import org.cyberix.portal.admin.tools.AjaxTools;
import org.cyberix.portal.commons.rpc.PortalCache;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.exception.MessageException;
import org.springframework.web.context.request.ServletRequestAttributes;

@AsyncHandler(action = "delete_portal")
public class DeleteVirtualPortalHandler extends ModifyVirtualPortalHandler {
    private static final Logger logger = LogManager.getFormatterLogger(DeleteVirtualPortalHandler.class);

    public DeleteVirtualPortalHandler(PortalDatabase database, NbiClient nbiClient,
                                      PortalService portalService, UserActionsLogger userActionsLogger) {
        super(database, nbiClient, portalService, userActionsLogger);
    }

    @Override
    public Void handle(ServletRequestAttributes data) throws CyberixException {
        UserBean userBean = UserBeanSecurityContext.getCurrentUser();
        if (!userBean.hasAuthority(Authorities.MANAGEMENT)) {
            throw new MessageException("You have no rights to manage portals");
        }

        HttpServletRequest request = data.getRequest();
        String portalName = request.getParameter("portal");
        String[] portalList = request.getParameterValues("portals[]");

        StringJoiner errors = new StringJoiner("; ");
        // "portal" takes precedence: when it is present, "portals[]" is ignored. When neither is
        // sent, nothing is deleted and a success response is still returned.
        if (portalName != null) {
            // Delete single portal
            deletePortal(portalName, userBean);
        } else if (portalList != null) {
            // Delete many portals
            for (String portal : portalList) {
                // Each batch item is tried on its own, so one failure does not stop the rest; for
                // example, [a, default, b] deletes a and b and reports the refusal for default.
                try {
                    deletePortal(portal, userBean);
                } catch (CyberixException e) {
                    errors.add(e.getMessage());
                }
            }
        }

        // Portals already deleted in the batch stay deleted even though the reply is an error
        // carrying all messages joined by "; ".
        if (errors.length() > 0) {
            throw new MessageException(errors.toString());
        } else {
            try {
                AjaxTools.sendSuccess(data.getResponse());
            } catch (IOException e) {
                logger.warn("Unable to send success response", e);
            }
        }
        return null;
    }

    /**
     * Checks run in a fixed order: the default guard, existence, scope access, then linked SSIDs.
     * The record is removed only after all of them pass, and logging and cache invalidation follow
     * only a confirmed delete.
     */
    private void deletePortal(String portalName, UserBean userBean) throws CyberixException {
        logger.debug("DeleteVirtualPortal: portalName = %s", portalName);
        if ("default".equals(portalName)) {
            throw new MessageException(MessageService.getMessage("portal.remove.cannot_remove_default"));
        }
        Portal portal = portalsDao.findByName(portalName);
        if (portal == null) {
            throw new MessageException(MessageService.getMessage("portal.remove.no_such_name", portalName));
        }
        if (!userBean.hasAccess(portal.getScope())) {
            throw new MessageException("You have no access to this virtual portal");
        }
        checkLinkedSsids(portalName);

        // A false return from the DAO is reported as a failure for this name, and neither logging
        // nor cache invalidation happens.
        if (!portalsDao.delete(portal.getId())) {
            throw new MessageException("Failed to delete virtual portal " + portalName);
        }

        // log event
        userActionsLogger.logWithDefaultMessage(PortalAction.PORTAL_DELETE, portal);
        // The PORTALS cache is invalidated after each individual deletion, so a batch invalidates
        // it once per removed portal.
        portalService.invalidateCache(PortalCache.PORTALS);
    }
}
