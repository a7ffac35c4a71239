/*
 * Saves the notification gateway host, port and templated-SMS flag, then checks that the gateway
 * answers with the new settings. persistProperties stores the values and turns off SMS sending in
 * the alert module when templated SMS is on. It then reinitializes the gateway client and returns
 * a connection failure as warning text instead of throwing it. handle reconfigures the module,
 * then sends success for null, a warning for non-empty text, and nothing for an empty string.
 */
package org.cyberix.portal.admin.handler;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.admin.bean.ConstructorNotificationClient;
import org.cyberix.portal.admin.log.PortalConstructorAction;
import org.cyberix.portal.admin.log.UserActionsLogger;
import org.cyberix.portal.admin.service.MessageService;
import org.cyberix.portal.admin.service.PortalService;
import org.cyberix.portal.admin.tools.AjaxTools;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.AlertProperties;
import org.cyberix.portal.core.property.modules.NgwProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.exception.SystemErrorException;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.util.HtmlUtils;

@AsyncHandler(action = "change_notif_gw_settings")
public class ChangeNotificationGwClientHandler extends ChangePropertiesHandler {

    private static final Logger logger = LogManager.getFormatterLogger(ChangeNotificationGwClientHandler.class);

    private final ConstructorNotificationClient ngwClient;
    private final PortalService portalService;

    @Autowired
    public ChangeNotificationGwClientHandler(ConstructorNotificationClient ngwClient,
                                             PortalDatabase portalDatabase,
                                             PortalService portalService,
                                             UserActionsLogger userActionsLogger) {
        super(portalDatabase, userActionsLogger);
        this.ngwClient = ngwClient;
        this.portalService = portalService;
    }

    @Override
    public final Void handle(final ServletRequestAttributes requestAttributes) throws CyberixException {
        checkAccess();

        // The settings are saved before this returns, even when a warning comes back.
        final String warn = persistProperties(requestAttributes);
        portalService.reconfigureModule(org.cyberix.portal.core.property.Module.NGW);

        try {
            if (warn == null) {
                AjaxTools.sendSuccess(requestAttributes.getResponse());
            } else if (!warn.isEmpty()) {
                AjaxTools.sendWarning(warn, requestAttributes.getResponse());
            }
        } catch (Exception e) {
            logger.error("System error", e);
            throw new SystemErrorException(e, MessageService.getMessage("error.system"));
        }

        return null;
    }

    @Override
    protected String persistProperties(final ServletRequestAttributes requestAttributes) throws CyberixException {
        final HttpServletRequest request = requestAttributes.getRequest();
        // The host is HTML-escaped, not unescaped, and the escaped form is validated and stored,
        // e.g. "a&b" becomes "a&amp;b".
        final String serviceHost = HtmlUtils.htmlEscape(request.getParameter(NgwProperties.HOST.getName()));
        final String servicePort = request.getParameter(NgwProperties.PORT.getName());
        // A checkbox sends "on" only when ticked, so a missing parameter means false.
        final boolean templatedSms = "on".equals(request.getParameter(NgwProperties.TEMPLATED_SMS_SENDING.getName()));

        // The escaped host, not the submitted text, is what gets validated and stored.
        validateHost(serviceHost);
        validatePort(servicePort);

        Values.Mutable propertiesValues = propertiesDao.getProperties(org.cyberix.portal.core.property.Module.NGW).toMutable();
        Values oldValues = propertiesValues.copy();
        propertiesValues.set(NgwProperties.HOST, serviceHost);
        // NumberUtils.toInt yields 0 for text that is not a number, e.g. "25" becomes 25 and "x"
        // becomes 0.
        propertiesValues.set(NgwProperties.PORT, NumberUtils.toInt(servicePort));
        propertiesValues.set(NgwProperties.TEMPLATED_SMS_SENDING, templatedSms);

        propertiesDao.setProperties(propertiesValues, null);
        userActionsLogger.logWithChangedValues(PortalConstructorAction.NGW_SETTINGS_EDIT, oldValues.getValues(),
                propertiesValues.getValues());

        // Alert properties are read after the NGW save and changed in a separate write with its
        // own log entry.
        final Values alertProperties = propertiesDao.getProperties(org.cyberix.portal.core.property.Module.ALERT);
        final boolean sendSms = alertProperties.getOrDefault(AlertProperties.SEND_SMS);

        // Templated SMS and alert SMS are not left on together. With templatedSms true and sendSms
        // true, SEND_SMS is stored as false, and this write is logged under the NGW settings
        // action.
        if (templatedSms && sendSms) {
            final Values.Mutable props = alertProperties.toMutable();
            // oldValues is reused for the alert snapshot because the NGW log entry has already
            // been written.
            oldValues = props.copy();
            props.set(AlertProperties.SEND_SMS, false);
            propertiesDao.setProperties(props, null);
            userActionsLogger.logWithChangedValues(PortalConstructorAction.NGW_SETTINGS_EDIT,
                    oldValues.getValues(), props.getValues());
        }

        try {
            // The client is reinitialized first, then asked for configuration info as a live check
            // that the new host and port answer.
            ngwClient.reinitialize();
            ngwClient.getConfigurationInfo();
        } catch (NgwException e) {
            logger.error("Failed to reinitialize NGW", e);
            // The settings stay saved; this message goes back to handle to be sent as a warning.
            return MessageService.getMessage("portal.config.ngw.connection_failed");
        }

        return null;
    }
}
