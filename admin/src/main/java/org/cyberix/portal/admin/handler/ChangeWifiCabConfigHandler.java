/*
 * Saves the protocol, host and port of the WIFI_CAB module. handle checks access, calls
 * persistProperties and sends an AJAX success reply. Unlike the other settings handlers, it
 * reconfigures no module and no pool. persistProperties reads the three parameters and unescapes
 * the host. It checks the protocol with an inherited validator, stores the port as returned by
 * validatePort, and logs old against new values.
 */
package org.cyberix.portal.admin.handler;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.admin.log.PortalConstructorAction;
import org.cyberix.portal.admin.log.UserActionsLogger;
import org.cyberix.portal.admin.service.MessageService;
import org.cyberix.portal.admin.tools.AjaxTools;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.WifiCabProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.exception.SystemErrorException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.util.HtmlUtils;

@AsyncHandler(action = "change_wificab_settings")
public class ChangeWifiCabConfigHandler extends ChangePropertiesHandler {

    private static final Logger logger = LogManager.getFormatterLogger(ChangeWifiCabConfigHandler.class);

    @Autowired
    public ChangeWifiCabConfigHandler(PortalDatabase portalDatabase,  UserActionsLogger userActionsLogger) {
        super(portalDatabase, userActionsLogger);
    }

    @Override
    public Void handle(ServletRequestAttributes servletRequestAttributes) throws CyberixException {
        // Access is checked before any parameter is read.
        checkAccess();
        persistProperties(servletRequestAttributes);
        try {
            // Only the reply write is guarded. If it fails, the settings are already saved and the
            // error is reported as a system error.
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
        String protocol = request.getParameter(WifiCabProperties.PROTOCOL.getName());
        // Reverses HTML entity escaping of the submitted host; for example, "a&amp;b" becomes
        // "a&b".
        String host = HtmlUtils.htmlUnescape(request.getParameter(WifiCabProperties.HOST.getName()));
        String port = request.getParameter(WifiCabProperties.PORT.getName());

        // The protocol is checked before the stored values are loaded or changed.
        validateProtocol(protocol);

        Values.Mutable properties = propertiesDao.getProperties(Module.WIFI_CAB).toMutable();
        // The old values are copied before the edits so the log can compare them.
        Values oldValues = properties.copy();

        // The host gets no check here apart from the unescaping above.
        properties.set(WifiCabProperties.HOST, host);
        // The value stored is whatever validatePort returns, not the raw port string.
        properties.set(WifiCabProperties.PORT, validatePort(port));
        properties.set(WifiCabProperties.PROTOCOL, protocol);
        propertiesDao.setProperties(properties, null);

        // The log entry records the values from before and after the edit.
        userActionsLogger.logWithChangedValues(PortalConstructorAction.WIFI_CC_SETTINGS_EDIT, oldValues.getValues(), properties.getValues());
        return null;
    }
}
