/*
 * Handles the "add_portal" action, which creates a virtual portal from the portal named "default".
 * The caller must hold the MANAGEMENT authority. The "portal" and "domain" request parameters are
 * handed straight to the inherited createPortal together with the template and the session. After
 * creation the handler writes a JSON success flag and records a PORTAL_CREATE user action.
 */
package org.cyberix.portal.admin.handler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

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
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.exception.MessageException;
import org.cyberix.portal.exception.SystemErrorException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.request.ServletRequestAttributes;

@AsyncHandler(action = "add_portal")
public class CreateVirtualPortalHandler extends ModifyVirtualPortalHandler {
    private static final Logger logger = LogManager.getFormatterLogger(CreateVirtualPortalHandler.class);

    @Autowired
    public CreateVirtualPortalHandler(PortalDatabase database,
                                      PortalService portalService,
                                      NbiClient nbiClient,
                                      UserActionsLogger userActionsLogger) {
        super(database, nbiClient, portalService, userActionsLogger);
    }

    @Override
    public Void handle(ServletRequestAttributes data) throws CyberixException {
        UserBean userBean = UserBeanSecurityContext.getCurrentUser();
        // Rights are checked before anything is read, so no portal is created for callers without
        // MANAGEMENT.
        if (!userBean.hasAuthority(Authorities.MANAGEMENT)) {
            throw new MessageException("You have no rights to manage portals");
        }

        HttpServletRequest request = data.getRequest();
        HttpSession session = request.getSession();
        String portalName = request.getParameter("portal");
        String portalDomain = request.getParameter("domain");

        JSONObject result = new JSONObject();

        // The portal named "default" serves as the template for every new portal; unlike the copy
        // action, no scope access check is made on it here.
        Portal basisForCreatePortal = portalsDao.findByName("default");
        logger.debug("portalName = '%s', portalDomain = '%s'", portalName, portalDomain);
        // Name and domain go to createPortal unchecked by this handler; any rejection has to come
        // from that inherited method.
        Portal createdPortal = createPortal(portalName, portalDomain, basisForCreatePortal, session);
        // The success flag is set unconditionally, because any failure in createPortal leaves this
        // method before this point.
        result.put("success", true);
        try {
            // The response is written before the action is logged, and an exception from either
            // step becomes a SystemErrorException even though the portal already exists.
            result.write(data.getResponse().getWriter());
            // log event
            userActionsLogger.logWithDefaultMessage(PortalAction.PORTAL_CREATE, createdPortal);
            return null;
        } catch (Exception t) {
            logger.error("System error", t);
            throw new SystemErrorException(t, MessageService.getMessage("error.system"));
        }
    }
}
