/*
 * Saves the Mercury host and port from the admin form and makes the Mercury pool and module use
 * them. handle checks access, then persistProperties validates both values, overwrites them in the
 * stored module properties, logs old against new and reconfigures the pool. Only after that does
 * handle reconfigure the module and send success.
 */
package org.cyberix.portal.admin.handler;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.admin.log.PortalConstructorAction;
import org.cyberix.portal.admin.log.UserActionsLogger;
import org.cyberix.portal.admin.service.MessageService;
import org.cyberix.portal.admin.service.PortalService;
import org.cyberix.portal.admin.tools.AjaxTools;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.MercuryProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.exception.SystemErrorException;
import org.cyberix.portal.objectpool.mercury.MercuryPool;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.request.ServletRequestAttributes;

@AsyncHandler(action = "change_mercury_settings")
public class ChangeMercuryConfigHandler extends ChangePropertiesHandler {
    private final PortalService portalService;
    private final static Logger logger = LogManager.getFormatterLogger(ChangeMercuryConfigHandler.class);
    private final MercuryPool mercuryPool;


    @Autowired
    public ChangeMercuryConfigHandler(PortalDatabase portalDatabase,
                                      PortalService portalService,
                                      MercuryPool mercuryPool,
                                      UserActionsLogger userActionsLogger) {
        super(portalDatabase, userActionsLogger);
        this.portalService = portalService;
        this.mercuryPool = mercuryPool;
    }

    @Override
    public Void handle(final ServletRequestAttributes requestAttributes) throws CyberixException {
        checkAccess();

        persistProperties(requestAttributes);

        portalService.reconfigureModule(org.cyberix.portal.core.property.Module.MERCURY);

        try {
            AjaxTools.sendSuccess(requestAttributes.getResponse());
        } catch (Exception e) {
            logger.error("System error", e);
            throw new SystemErrorException(e, MessageService.getMessage("error.system"));
        }

        return null;
    }

    @Override
    protected String persistProperties(ServletRequestAttributes requestAttributes) throws CyberixException {
        HttpServletRequest request = requestAttributes.getRequest();
        // The values returned by the validators, not the raw parameters, are what get stored; the
        // port comes back already as an int.
        final String host = validateHost(request.getParameter(MercuryProperties.HOST.getName()));
        final int port = validatePort(request.getParameter(MercuryProperties.PORT.getName()));
        // Get current props
        Values.Mutable propertiesValues = propertiesDao.getProperties(org.cyberix.portal.core.property.Module.MERCURY).toMutable();
        // The copy is taken before the two changes so the action log can compare old against new.
        final Values oldValues = propertiesValues.copy();
        propertiesValues.set(MercuryProperties.HOST, host);
        propertiesValues.set(MercuryProperties.PORT, port);
        propertiesDao.setProperties(propertiesValues, null);
        userActionsLogger.logWithChangedValues(PortalConstructorAction.MERCURY_SETTINGS_EDIT, oldValues.getValues(),
                propertiesValues.getValues());
        // The pool is reconfigured after the save, and before handle reconfigures the module.
        mercuryPool.reconfigure();
        // Always null, so handle never has a warning to report.
        return null;
    }

}
