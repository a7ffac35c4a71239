/*
 * Validates and saves the PCRF module's host, port and read and write timeouts from an admin
 * request, then reconfigures the module and reports success. persistProperties parses and checks
 * every input before loading the stored values, so a bad parameter raises CyberixException and
 * nothing is saved or reconfigured. The change is written to the user actions log with old and new
 * values.
 */
package org.cyberix.portal.admin.handler;

import java.time.Duration;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.admin.log.PortalConstructorAction;
import org.cyberix.portal.admin.log.UserActionsLogger;
import org.cyberix.portal.admin.service.MessageService;
import org.cyberix.portal.admin.service.PortalService;
import org.cyberix.portal.admin.tools.AjaxTools;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Property;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.PcrfProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.exception.SystemErrorException;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.util.HtmlUtils;

/**
 * Обработчик изменения настроек Policy&Charge Rules Function
 *
 * @see PortalService
 */
@AsyncHandler(action = ChangePcrfConfigHandler.ACTION_CHANGE_PCRF_SETTINGS)
public class ChangePcrfConfigHandler extends ChangePropertiesHandler {

    private static final Logger logger = LogManager.getFormatterLogger(ChangePcrfConfigHandler.class);

    private final PortalService portalService;

    @Autowired
    public ChangePcrfConfigHandler(
            final PortalDatabase database,
            final PortalService portalService,
            final UserActionsLogger userActionsLogger) {
        super(database, userActionsLogger);
        this.portalService = portalService;
    }

    /**
     * Persisting runs after the access check and before reconfiguration, so an invalid parameter
     * stops the request before the module is touched.
     */
    @Override
    public Void handle(final ServletRequestAttributes data) throws CyberixException {
        // Проверка разрешений на запись
        checkAccess();
        // Сохранение настроек модуля
        persistProperties(data);
        // Перезапуск модуля
        portalService.reconfigureModule(Module.PCRF);

        // Any failure while sending the response is logged and reported as a generic localized
        // system error.
        try {
            AjaxTools.sendSuccess(data.getResponse());
            return null;
        } catch (Exception e) {
            logger.error("System error", e);
            throw new SystemErrorException(e, MessageService.getMessage("error.system"));
        }
    }

    /**
     * Сохраняет настройки модуля
     *
     * @param data данные, переданные сервлетом
     * @return сообщение об ошибке или null, если настройки сохранены успешно
     * @throws CyberixException системная ошибка
     */
    @Override
    protected String persistProperties(final ServletRequestAttributes data) throws CyberixException {
        final HttpServletRequest req = data.getRequest();
        // The host arrives HTML-escaped and is unescaped before validation, so "a&amp;b" becomes
        // "a&b".
        final String host = HtmlUtils.htmlUnescape(req.getParameter(PcrfProperties.HOST.getName()));
        final String portStr = req.getParameter(PcrfProperties.PORT.getName());
        // Timeouts are parsed before host and port are validated, so an invalid timeout is
        // reported first.
        final Duration readTimeout = parseTimeout(PcrfProperties.READ_TIMEOUT, req);
        final Duration writeTimeout = parseTimeout(PcrfProperties.WRITE_TIMEOUT, req);

        validateHost(host);
        // validatePort yields the numeric port stored below; host and port checks both run before
        // the stored values are loaded.
        final int port = validatePort(portStr);

        // The previous values are copied before being overwritten so the action log can record
        // both.
        final Values.Mutable properties = propertiesDao.getProperties(Module.PCRF).toMutable();
        final Values oldValues = properties.copy();

        properties.set(PcrfProperties.HOST, host);
        properties.set(PcrfProperties.PORT, port);
        properties.set(PcrfProperties.READ_TIMEOUT, readTimeout);
        properties.set(PcrfProperties.WRITE_TIMEOUT, writeTimeout);
        propertiesDao.setProperties(properties, null);
        userActionsLogger.logWithChangedValues(PortalConstructorAction.PCRF_SETTINGS_EDIT, oldValues.getValues(), properties.getValues());
        return null;
    }

    /**
     * Reads the parameter named after the property as a whole number of seconds, e.g. "15" gives a
     * 15-second Duration. A missing or non-integer value makes Integer.parseInt throw, and that
     * error is replaced by a CyberixException whose localized message names the property.
     */
    @NotNull
    private Duration parseTimeout(final Property<Duration> property, final HttpServletRequest req) throws CyberixException {
        final String propertyName = property.getName();
        try {
            return Duration.ofSeconds(Integer.parseInt(req.getParameter(propertyName)));
        } catch (Exception e) {
            throw new CyberixException(MessageService.getMessage("pcrf.config.parameter.invalid", propertyName), null);
        }
    }

    /**
     * Action name bound to this handler through the AsyncHandler annotation above.
     */
    static final String ACTION_CHANGE_PCRF_SETTINGS = "change_pcrf_settings";
}
