/*
 * A base for constructor handlers that resolves the portal a request refers to. The "portalName"
 * request attribute is URL-decoded and looked up through the shared portalsDao. The current user
 * must then have access to the portal's scope before the Portal is returned.
 */
package org.cyberix.portal.admin.handler;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.admin.bean.UserBeanSecurityContext;
import org.cyberix.portal.admin.handler.spec.ConstructorHandler;
import org.cyberix.portal.admin.service.MessageService;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PortalsDao;
import org.cyberix.portal.exception.MessageException;
import org.jetbrains.annotations.NotNull;

public abstract class AbstractConstructorHandler implements ConstructorHandler {
    private static final Logger logger = LogManager.getFormatterLogger(AbstractConstructorHandler.class);

    protected final PortalsDao portalsDao;

    public AbstractConstructorHandler(PortalDatabase database) {
        portalsDao = database.getPortals();
    }

    @NotNull
    protected final Portal getPortal(HttpServletRequest request) throws MessageException {
        String portalNameFromRequest = (String) request.getAttribute("portalName");
        String portalName;

        try {
            // Example: "my%20portal" decodes to "my portal". URLDecoder also turns '+' into a
            // space.
            portalName = URLDecoder.decode(portalNameFromRequest, StandardCharsets.UTF_8.toString());
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this fallback to the raw name is effectively
            // unreachable.
            portalName = portalNameFromRequest;
            logger.error("Unable to decode portalName: " + e);
        }

        Portal portal = portalsDao.findByName(portalName);

        // An unknown portal and a lack of access both surface as MessageException.
        if (portal == null) {
            throw new MessageException(MessageService.getMessage("portal.config.vp_edit.no_such_portal", portalName));
        }

        if (!UserBeanSecurityContext.getCurrentUser().hasAccess(portal.getScope())) {
            throw new MessageException("You have no access to this portal");
        }
        return portal;
    }
}
