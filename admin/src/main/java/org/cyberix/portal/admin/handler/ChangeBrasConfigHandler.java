/*
 * Handles the "change_bras_settings" action, which switches the BRAS module on or off. After the
 * access check, persistProperties stores the checkbox value and logs the old and new values. It
 * always returns null, so handle invalidates the portal cache and sends success. The empty-string
 * and warning branches are only reached if persistProperties returns something else.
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
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.BrasProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.exception.SystemErrorException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.request.ServletRequestAttributes;

@AsyncHandler(action = "change_bras_settings")
public class ChangeBrasConfigHandler extends ChangePropertiesHandler {

    private static final Logger logger = LogManager.getFormatterLogger(ChangeBrasConfigHandler.class);


    private final PortalService portalService;


    @Autowired
    public ChangeBrasConfigHandler(final PortalDatabase database, final PortalService portalService,
                                   UserActionsLogger userActionsLogger) {
        super(database, userActionsLogger);
        this.portalService = portalService;
    }

    @Override
    public Void handle(final ServletRequestAttributes data) throws CyberixException {
        checkAccess();
        // Exceptions from persistProperties happen outside the try below, so they are not logged
        // here or turned into SystemErrorException.
        final String warning = persistProperties(data);
        // The cache is invalidated whatever the warning is, and before any response is written.
        portalService.invalidateCache();
        try {
            if (warning == null) {
                // Only failures while writing the response are caught, logged and reported as a
                // generic system error.
                AjaxTools.sendSuccess(data.getResponse());
            } else if (!warning.isEmpty()) {
                AjaxTools.sendWarning(warning, data.getResponse());
            }
        } catch (Exception t) {
            logger.error("System error", t);
            throw new SystemErrorException(t, MessageService.getMessage("error.system"));
        }
        return null;
    }

    @Override
    protected String persistProperties(final ServletRequestAttributes data) {
        final HttpServletRequest request = data.getRequest();
        // A checkbox that is absent from the request, or has any value other than "on", disables
        // BRAS.
        final boolean enableBras = "on".equals(request.getParameter(BrasProperties.ENABLED.getName()));
        final Values.Mutable properties = propertiesDao.getProperties(Module.BRAS).toMutable();
        // This snapshot is taken before the change so the log can show the previous ENABLED value.
        final Values oldValues = properties.copy();
        properties.set(BrasProperties.ENABLED, enableBras);
        propertiesDao.setProperties(properties, null);
        userActionsLogger.logWithChangedValues(PortalConstructorAction.BRAS_SETTINGS_EDIT, oldValues.getValues(),
                properties.getValues());
        return null;
    }

}
