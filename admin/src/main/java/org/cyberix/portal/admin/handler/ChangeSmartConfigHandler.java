/*
 * Saves the Smart module settings from the admin form and reconfigures the module.
 * persistProperties rejects a malformed API URL with a MessageException before changing anything.
 * Otherwise it stores the values, applies defaults for missing or bad numbers, and logs the
 * change. handle checks access, saves, reconfigures and sends success. Unlike the other settings
 * handlers, it does not invalidate the properties cache. Because persistProperties either returns
 * null or throws, handle never has an alert to inspect.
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
import org.cyberix.portal.core.property.modules.SmartProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.exception.MessageException;
import org.cyberix.portal.exception.SystemErrorException;
import org.cyberix.portal.tools.UrlUtils;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Обработчик обновления Настроек модуля Smart
 *
 * @see Module#SMART
 */
@AsyncHandler(action = "change_smart_settings")
public class ChangeSmartConfigHandler extends ChangePropertiesHandler {
    /**
     * Логгер
     */
    private static final Logger logger = LogManager.getFormatterLogger();
    /**
     * Сервис для работы с порталом
     */
    private final PortalService portalService;

    /**
     * Конструктор
     *
     * @param propertiesDao     дао для настроек
     * @param portalService     Сервис для работы с порталом
     * @param userActionsLogger Логировщик действий пользователя
     */
    public ChangeSmartConfigHandler(
            final PortalDatabase propertiesDao,
            final PortalService portalService,
            final UserActionsLogger userActionsLogger
    ) {
        super(propertiesDao, userActionsLogger);
        this.portalService = portalService;
    }

    @Override
    protected String persistProperties(final ServletRequestAttributes data) throws CyberixException {
        final HttpServletRequest request = data.getRequest();
        // The values are loaded and copied before any edit so the log can compare them.
        final Values.Mutable properties = propertiesDao.getProperties(Module.SMART).toMutable();

        Values existsValues = properties.copy();

        // Only parameter names are logged so that the password does not end up in the log
        logger.info("SMART request to save " + request.getParameterMap().keySet());

        // A missing checkbox parameter is read as "false", so the module is switched off.
        final String enabled = Optional.ofNullable(request.getParameter(SmartProperties.ENABLED.getName())).orElse("false");
        final String apiUrl = request.getParameter(SmartProperties.API_URL.getName());
        final String username = request.getParameter(SmartProperties.USERNAME.getName());
        final String password = request.getParameter(SmartProperties.PASSWORD.getName());
        final String connectionTimeoutStr = request.getParameter(SmartProperties.CONNECTION_TIMEOUT.getName());
        final String maxTotalConnectionsStr = request.getParameter(SmartProperties.MAX_TOTAL_CONNECTIONS.getName());

        // A bad URL aborts before any value is set or saved, and the message reaches the user
        // through the exception.
        if (!UrlUtils.isValidUrlFormat(apiUrl)) {
            throw new MessageException(MessageService.getMessage("portal.config.invalid.url"));
        }
        // toBooleanObject maps "true", "on", "yes" and similar words to TRUE and their opposites
        // to FALSE. Any other text such as "abc" gives null, which is stored as is.
        properties.set(SmartProperties.ENABLED, BooleanUtils.toBooleanObject(enabled));
        properties.set(SmartProperties.API_URL, apiUrl);
        properties.set(SmartProperties.USERNAME, username);
        properties.set(SmartProperties.PASSWORD, password);
        // Missing or non-numeric input falls back to the property's default, e.g. "" stores the
        // default timeout.
        properties.set(
                SmartProperties.CONNECTION_TIMEOUT,
                NumberUtils.toInt(connectionTimeoutStr, SmartProperties.CONNECTION_TIMEOUT.getDefaultValue())
        );
        properties.set(
                SmartProperties.MAX_TOTAL_CONNECTIONS,
                NumberUtils.toInt(maxTotalConnectionsStr,
                        SmartProperties.MAX_TOTAL_CONNECTIONS.getDefaultValue())
        );

        // The whole set is written back, including unchanged entries.
        propertiesDao.setProperties(properties, null);

        userActionsLogger.logWithChangedValues(
                PortalConstructorAction.SMART_SETTINGS_EDIT,
                existsValues.getValues(),
                properties.getValues()
        );

        return null;
    }

    @Override
    public Void handle(final ServletRequestAttributes data) throws Exception {
        checkAccess();
        // The return value is ignored; any failure comes as an exception, which stops the request
        // before reconfiguration.
        persistProperties(data);
        // Reached only after a successful save, so the module never reloads from a rejected form.
        portalService.reconfigureModule(Module.SMART);
        try {
            // A failure while writing the success response is logged and rethrown as a system
            // error carrying a user-facing message.
            AjaxTools.sendSuccess(data.getResponse());
        } catch (final Exception e) {
            logger.error("System error", e);
            throw new SystemErrorException(e, MessageService.getMessage("error.system"));
        }
        return null;
    }

}
