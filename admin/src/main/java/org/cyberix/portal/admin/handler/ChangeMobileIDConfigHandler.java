/*
 * Saves the Mobile ID settings from the admin form: the enabled flag, API URL, connection timeout
 * and maximum total connections. persistProperties checks the URL format first and throws a
 * MessageException when it is malformed, so nothing is written in that case. Otherwise it stores
 * all four values and logs old against new. handle then reconfigures the module and sends success;
 * a failure to send becomes a SystemErrorException.
 */
package org.cyberix.portal.admin.handler;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.admin.log.PortalConstructorAction;
import org.cyberix.portal.admin.log.UserActionsLogger;
import org.cyberix.portal.admin.service.MessageService;
import org.cyberix.portal.admin.service.PortalService;
import org.cyberix.portal.admin.tools.AjaxTools;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.MobileIDProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.exception.MessageException;
import org.cyberix.portal.exception.SystemErrorException;
import org.cyberix.portal.tools.UrlUtils;
import org.springframework.web.context.request.ServletRequestAttributes;

@AsyncHandler(action = "change_mobile_id_settings")
public class ChangeMobileIDConfigHandler extends ChangePropertiesHandler {
    private final static Logger logger = LogManager.getFormatterLogger();

    private final PortalService portalService;

    public ChangeMobileIDConfigHandler(PortalDatabase portalDatabase, PortalService portalService,
                                       UserActionsLogger userActionsLogger) {
        super(portalDatabase, userActionsLogger);
        this.portalService = portalService;
    }

    @Override
    public Void handle(final ServletRequestAttributes requestAttributes) throws CyberixException {
        checkAccess();

        persistProperties(requestAttributes);

        portalService.reconfigureModule(org.cyberix.portal.core.property.Module.MOBILE_ID);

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
        Values.Mutable propertiesValues =
                propertiesDao.getProperties(org.cyberix.portal.core.property.Module.MOBILE_ID).toMutable();
        final Values oldValues = propertiesValues.copy();
        // Logs the whole submitted parameter map at info level.
        logger.info("Mobile ID request to save " + request.getParameterMap());
        final String enabled = request.getParameter(MobileIDProperties.ENABLED.getName());
        final String apiUrl = request.getParameter(MobileIDProperties.API_URL.getName());
        final String connectionTimeout = request.getParameter(MobileIDProperties.CONNECTION_TIMEOUT.getName());
        final String maxTotalConnections = request.getParameter(MobileIDProperties.MAX_TOTAL_CONNECTIONS.getName());

        // Runs before any value is set, so a rejected URL leaves every stored Mobile ID value
        // unchanged.
        if (!UrlUtils.isValidUrlFormat(apiUrl)) {
            throw new MessageException(MessageService.getMessage("portal.config.invalid.url"));
        }



        // BooleanUtils maps "on", "true" or "yes" to TRUE and "off", "false" or "no" to FALSE,
        // ignoring case. Anything else, including an unticked checkbox that sends nothing, gives
        // null rather than FALSE.
        propertiesValues.set(MobileIDProperties.ENABLED, BooleanUtils.toBooleanObject(enabled));
        propertiesValues.set(MobileIDProperties.API_URL, apiUrl);
        // NumberUtils.toInt falls back to the property's default when the text is null or not a
        // whole number. For example, "30" gives 30, while "abc" or "5s" give the default.
        propertiesValues.set(MobileIDProperties.CONNECTION_TIMEOUT, NumberUtils.toInt(connectionTimeout,
                (MobileIDProperties.CONNECTION_TIMEOUT.getDefaultValue())));
        propertiesValues.set(MobileIDProperties.MAX_TOTAL_CONNECTIONS, NumberUtils.toInt(maxTotalConnections,
                (MobileIDProperties.MAX_TOTAL_CONNECTIONS.getDefaultValue())));

        propertiesDao.setProperties(propertiesValues, null);
        userActionsLogger.logWithChangedValues(PortalConstructorAction.MOBILE_ID_SETTINGS_EDIT, oldValues.getValues(),
                propertiesValues.getValues());
        // Always null; handle ignores the returned value.
        return null;
    }
}
