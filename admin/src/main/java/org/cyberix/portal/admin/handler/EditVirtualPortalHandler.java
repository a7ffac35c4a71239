/*
 * Handles the "edit_portal" action, which renames a virtual portal and sets its scope from a
 * domain string. The portal to edit is found by "portalOld"; "portal" carries the new name and
 * "domain" the optional new scope. Authority, existence, template and access problems raise
 * exceptions. Problems with the new values come back in the JSON as "error" and "errorField" with
 * success false. On success the record is saved under the same id, the PORTALS cache is
 * invalidated and a PORTAL_EDIT action is logged.
 */
package org.cyberix.portal.admin.handler;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.admin.auth.Authorities;
import org.cyberix.portal.admin.bean.UserBean;
import org.cyberix.portal.admin.bean.UserBeanSecurityContext;
import org.cyberix.portal.admin.components.NbiClient;
import org.cyberix.portal.admin.log.EventMessage;
import org.cyberix.portal.admin.log.PortalAction;
import org.cyberix.portal.admin.log.UserActionsLogger;
import org.cyberix.portal.admin.service.MessageService;
import org.cyberix.portal.admin.service.PortalService;
import org.cyberix.portal.commons.rpc.PortalCache;
import org.cyberix.portal.core.AccessScope;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.exception.MessageException;
import org.cyberix.portal.exception.SystemErrorException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.request.ServletRequestAttributes;

@AsyncHandler(action = "edit_portal")
public class EditVirtualPortalHandler extends ModifyVirtualPortalHandler {
    private static final Logger logger = LogManager.getFormatterLogger(EditVirtualPortalHandler.class);

    @Autowired
    public EditVirtualPortalHandler(PortalDatabase database,
                                    NbiClient nbiClient,
                                    PortalService portalService,
                                    UserActionsLogger userActionsLogger) {
        super(database, nbiClient, portalService, userActionsLogger);
    }

    @Override
    public Void handle(ServletRequestAttributes data) throws CyberixException {
        UserBean userBean = UserBeanSecurityContext.getCurrentUser();
        if (!userBean.hasAuthority(Authorities.MANAGEMENT)) {
            throw new MessageException(MessageService.getMessage("portal.edit.no_rights_to_manage"));
        }

        HttpServletRequest request = data.getRequest();
        String portalDomain = request.getParameter("domain");
        String portalName = request.getParameter("portal");
        String portalOldName = request.getParameter("portalOld");
        // Objects.equals treats two nulls as equal, so a missing "portal" together with a missing
        // "portalOld" counts as unchanged.
        boolean nameChanged = !Objects.equals(portalName, portalOldName);

        logger.debug("EditVirtualPortal: portalName = '%s', newName = '%s', newDomain = '%s'",
                portalOldName, portalName, portalDomain);

        Portal portal = portalsDao.findByName(portalOldName);
        if (portal == null) {
            throw new MessageException(MessageService.getMessage("portal.edit.no_such_name", portalOldName));
        }
        // The template portal "default" can never be edited.
        if (portal.getName().equals("default")) {
            throw new MessageException(MessageService.getMessage("portal.edit.template_portal"));
        }
        // Access is checked on the current scope first; the requested scope is checked separately
        // below.
        if (!userBean.hasAccess(portal.getScope())) {
            throw new MessageException(
                    MessageService.getMessage("portal.edit.no_rights_to_edit", portal.getScope().toDomainString()));
        }

        // Если передан новый домен, то проверим что он разрешен
        AccessScope accessScope = null;
        if (portalDomain != null) {
            accessScope = AccessScope.fromDomainString(portalDomain);
        }
        JSONObject result = new JSONObject();
        // Errors from here on are written into the JSON result instead of thrown, and only one
        // error is reported per request.
        if (accessScope != null && !userBean.hasAccess(accessScope)) {
            logger.info("Incorrect domain: 'null'");
            result.put("error", MessageService.getMessage("portal.edit.scope_domain.no_rights"));
            result.put("errorField", "domain");
        } else {
            // find() is used, so the name passes if any part of it matches PORTAL_NAME_PATTERN,
            // unless the pattern anchors itself.
            if ((portalName == null) || !PORTAL_NAME_PATTERN.matcher(portalName).find()) {
                logger.info("Incorrect portal name: '%s'", portalName);
                result.put("error", MessageService.getMessage("portal.config.name.invalid"));
                result.put("errorField", "portal");
            } else if (nameChanged && portalsDao.findByName(portalName) != null) {
                logger.info("Portal name already in use: '%s'", portalName);
                result.put("error", MessageService.getMessage("portal.create.name_used", portalName));
                result.put("errorField", "portal");
            } else {
                // Linked SSIDs are checked only when the name changes; an edit of the scope alone
                // skips this check.
                if (nameChanged) {
                    checkLinkedSsids(portal.getName());
                }
                // The id is kept so the edit updates the existing record; when no domain was sent,
                // accessScope is still null and is passed as is.
                Portal editedPortal = new Portal(portal.getId(), portalName, accessScope);
                portalsDao.edit(editedPortal);
                portalService.invalidateCache(PortalCache.PORTALS);
            }
        }
        // Success means no error keys were added; for example, an invalid name adds "error" and
        // "errorField", so length is 2 and success is false.
        result.put("success", result.length() == 0);
        try {
            result.write(data.getResponse().getWriter());
            // log event
            if (result.getBoolean("success")) {
                logEvent(portal, portalName, portalDomain);
            }
            return null;
        } catch (Exception t) {
            logger.error("System error", t);
            throw new SystemErrorException(t, MessageService.getMessage("error.system"));
        }
    }

    /**
     * Records the new name and the raw domain parameter under the "updated-portal" message,
     * attached to the portal as loaded before the edit.
     */
    private void logEvent(Portal portal, String portalName, String portalDomain) {
        EventMessage message = new EventMessage("updated-portal")
                .addParam("name", portalName)
                .addParam("domain", portalDomain);
        userActionsLogger.log(PortalAction.PORTAL_EDIT, portal, message);
    }
}
