/*
 * Saves the TED settings posted from the admin form and applies them in two steps.
 * persistProperties loads the stored TED values, validates the API URL, and overwrites the flag,
 * URL, timeout, connection limit and MAC storage time from the request. It then writes the values
 * back, logs old against new, and reconfigures the shared TedPool. After that, handle reconfigures
 * the TED module through PortalService and sends an AJAX success reply. A rejected URL throws
 * before anything is stored, so neither the pool nor the module is reconfigured.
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
import org.cyberix.portal.core.property.modules.TedProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.exception.MessageException;
import org.cyberix.portal.exception.SystemErrorException;
import org.cyberix.portal.objectpool.ted.TedPool;
import org.cyberix.portal.tools.UrlUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Хендлер для сохранения настроек модуля TED.
 */
@AsyncHandler(action = "change_ted_settings")
public class ChangeTedConfigHandler extends ChangePropertiesHandler {

    private static final Logger logger = LogManager.getFormatterLogger(ChangeTedConfigHandler.class);

    private final PortalService portalService;

    /**
     * This pool is reconfigured after each successful save so it uses the new settings.
     */
    private final TedPool tedPool;

    @Autowired
    public ChangeTedConfigHandler(PortalDatabase portalDatabase,
                                  PortalService portalService,
                                  TedPool tedPool,
                                  UserActionsLogger userActionsLogger) {
        super(portalDatabase, userActionsLogger);
        this.portalService = portalService;
        this.tedPool = tedPool;
    }

    @Override
    public Void handle(ServletRequestAttributes servletRequestAttributes) throws CyberixException {
        // Access is checked before the request is read, so a refused user stores nothing.
        checkAccess();
        persistProperties(servletRequestAttributes);
        // The module is reconfigured only after persistProperties, including the pool reconfigure,
        // has finished without an exception.
        portalService.reconfigureModule(Module.TED);
        // Only the reply write is guarded here. A failure at this point comes after the settings
        // are saved and applied, and it is reported with the generic system-error message.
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

        // The old values are copied before any edit so the action log can show what changed.
        Values.Mutable properties = propertiesDao.getProperties(Module.TED).toMutable();
        Values oldValues = properties.copy();

        logger.info("TED request to save " + request.getParameterMap());

        // An unticked checkbox sends no parameter, so a missing value counts as "false".
        String enabled = Optional.ofNullable(request.getParameter(TedProperties.ENABLED.getName())).orElse("false");
        String apiUrl = request.getParameter(TedProperties.API_URL.getName());
        String connectionTimeout = request.getParameter(TedProperties.CONNECTION_TIMEOUT.getName());
        String maxTotalConnections = request.getParameter(TedProperties.MAX_TOTAL_CONNECTIONS.getName());
        String userMacStorageTime = request.getParameter(TedProperties.USER_MAC_STORAGE_TIME.getName());

        // Validation comes before any set, so an invalid URL throws a user-facing message and
        // leaves the stored values as they were.
        if (!UrlUtils.isValidUrlFormat(apiUrl)) {
            throw new MessageException(new Object[]{MessageService.getMessage("portal.config.invalid.url")});
        }

        // "true", "on" and "yes" give TRUE, and "false", "off" and "no" give FALSE. Any other text
        // gives null.
        properties.set(TedProperties.ENABLED, BooleanUtils.toBooleanObject(enabled));
        properties.set(TedProperties.API_URL, apiUrl);
        // The three numeric fields use the property default when the value is missing or not an
        // integer. For example, "" gives the default and "30" gives 30. Zero and negative values
        // pass through.
        properties.set(TedProperties.CONNECTION_TIMEOUT, NumberUtils.toInt(connectionTimeout, TedProperties.CONNECTION_TIMEOUT.getDefaultValue()));
        properties.set(TedProperties.MAX_TOTAL_CONNECTIONS, NumberUtils.toInt(maxTotalConnections, TedProperties.MAX_TOTAL_CONNECTIONS.getDefaultValue()));
        properties.set(TedProperties.USER_MAC_STORAGE_TIME, NumberUtils.toInt(userMacStorageTime, TedProperties.USER_MAC_STORAGE_TIME.getDefaultValue()));
        propertiesDao.setProperties(properties, null);

        userActionsLogger.logWithChangedValues(PortalConstructorAction.TED_SETTINGS_EDIT, oldValues.getValues(), properties.getValues());
        // The pool is reconfigured only after the values are stored and logged. If the save
        // throws, the pool is left alone.
        tedPool.reconfigure();
        return null;
    }
}
