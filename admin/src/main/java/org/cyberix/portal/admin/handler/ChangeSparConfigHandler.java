/*
 * Saves the SPAR module settings posted from the admin form and then applies them. handle checks
 * access and then calls persistProperties. That method loads the stored SPAR values, overwrites
 * them with the request parameters, writes them back and logs old against new values. handle then
 * reconfigures the module and sends an AJAX success reply. An exception from persistProperties
 * ends handle before the module is reconfigured, so the module is never reloaded from a rejected
 * form.
 */
package org.cyberix.portal.admin.handler;

import java.util.Optional;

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
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.SparProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.exception.MessageException;
import org.cyberix.portal.exception.SystemErrorException;
import org.cyberix.portal.tools.UrlUtils;
import org.springframework.web.context.request.ServletRequestAttributes;

@AsyncHandler(action = "change_spar_settings")
public class ChangeSparConfigHandler extends ChangePropertiesHandler {

    /**
     * With no argument, Log4j names this formatter logger after the calling class.
     */
    private static final Logger logger = LogManager.getFormatterLogger();

    private final PortalService portalService;

    public ChangeSparConfigHandler(PortalDatabase portalDatabase,
                                   PortalService portalService, UserActionsLogger userActionsLogger) {
        super(portalDatabase, userActionsLogger);
        this.portalService = portalService;
    }

    @Override
    public Void handle(ServletRequestAttributes servletRequestAttributes) throws CyberixException {
        // The inherited access check runs before anything is read or written, so a refused user
        // changes nothing.
        checkAccess();
        persistProperties(servletRequestAttributes);
        // This runs only after persistProperties has returned, so the module reloads from the
        // newly stored values.
        portalService.reconfigureModule(Module.SPAR);
        // Only the response write is wrapped here. By this point the settings are saved and the
        // module is reconfigured, so a failure here is logged and reported with the generic
        // system-error message without undoing the save.
        try {
            AjaxTools.sendSuccess(servletRequestAttributes.getResponse());
        } catch (Exception e) {
            logger.error("System error", e);
            throw new SystemErrorException(e, new Object[]{MessageService.getMessage("error.system")});
        }
        return null;
    }

    @Override
    protected String persistProperties(ServletRequestAttributes servletRequestAttributes) throws CyberixException {
        HttpServletRequest request = servletRequestAttributes.getRequest();

        // A copy of the current values is kept before any edits so the action log can compare the
        // old and new values.
        Values.Mutable properties = propertiesDao.getProperties(Module.SPAR).toMutable();
        Values oldValues = properties.copy();

        logger.info("SPAR request to save " + request.getParameterMap());

        // An unticked HTML checkbox sends no parameter, so a missing value is read as "false"
        // rather than null.
        String enabled = Optional.ofNullable(request.getParameter(SparProperties.ENABLED.getName())).orElse("false");
        String apiUrl = request.getParameter(SparProperties.API_URL.getName());
        String username = request.getParameter(SparProperties.USERNAME.getName());
        String password = request.getParameter(SparProperties.PASSWORD.getName());
        String connectionTimeout = request.getParameter(SparProperties.CONNECTION_TIMEOUT.getName());
        String maxTotalConnections = request.getParameter(SparProperties.MAX_TOTAL_CONNECTIONS.getName());

        // The URL is checked before any property is set, so an invalid URL throws a user-facing
        // message and leaves the stored values untouched.
        if (!UrlUtils.isValidUrlFormat(apiUrl)) {
            throw new MessageException(new Object[]{MessageService.getMessage("portal.config.invalid.url")});
        }

        // BooleanUtils maps "true", "on" and "yes" to TRUE and "false", "off" and "no" to FALSE.
        // Any other text gives null, which is stored as is.
        properties.set(SparProperties.ENABLED, BooleanUtils.toBooleanObject(enabled));
        properties.set(SparProperties.API_URL, apiUrl);
        // The username and password are stored exactly as submitted, with no checks.
        properties.set(SparProperties.USERNAME, username);
        properties.set(SparProperties.PASSWORD, password);
        // NumberUtils.toInt falls back to the property default when the value is missing or not an
        // integer. For example, "abc" gives the default and "5000" gives 5000. Zero and negative
        // numbers are accepted.
        properties.set(SparProperties.CONNECTION_TIMEOUT, NumberUtils.toInt(connectionTimeout, SparProperties.CONNECTION_TIMEOUT.getDefaultValue()));
        properties.set(SparProperties.MAX_TOTAL_CONNECTIONS, NumberUtils.toInt(maxTotalConnections, SparProperties.MAX_TOTAL_CONNECTIONS.getDefaultValue()));
        propertiesDao.setProperties(properties, null);

        // The log entry records the values from before and after this save.
        userActionsLogger.logWithChangedValues(PortalConstructorAction.SPAR_SETTINGS_EDIT, oldValues.getValues(), properties.getValues());
        // handle ignores this return value.
        return null;
    }
}
