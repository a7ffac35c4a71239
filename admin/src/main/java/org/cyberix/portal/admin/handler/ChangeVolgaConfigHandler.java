/*
 * Saves the Volga module URL, API id and API key. All three are checked before anything is stored,
 * then the module is reconfigured and an AJAX success reply is sent. Each failed check throws a
 * localized MessageException, so no value is written, nothing is logged and the module is not
 * reconfigured. This handler has no enabled flag, and it does not log the raw request.
 */
package org.cyberix.portal.admin.handler;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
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
import org.cyberix.portal.core.property.modules.VolgaProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.exception.MessageException;
import org.cyberix.portal.exception.SystemErrorException;
import org.cyberix.portal.tools.UrlUtils;
import org.springframework.web.context.request.ServletRequestAttributes;

@AsyncHandler(action = "change_volga_settings")
public class ChangeVolgaConfigHandler extends ChangePropertiesHandler {

    private static final Logger logger = LogManager.getFormatterLogger();

    private final PortalService portalService;

    public ChangeVolgaConfigHandler(PortalDatabase portalDatabase,
                                    PortalService portalService, UserActionsLogger userActionsLogger) {
        super(portalDatabase, userActionsLogger);
        this.portalService = portalService;
    }

    @Override
    public Void handle(ServletRequestAttributes servletRequestAttributes) throws CyberixException {
        // Access is checked before the request is read or stored values are touched.
        checkAccess();
        persistProperties(servletRequestAttributes);
        // The module reloads only after a successful save.
        portalService.reconfigureModule(Module.VOLGA);
        // Only the reply write is wrapped. A failure here is logged and reported as a system
        // error, and the new settings stay saved.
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

        Values.Mutable properties = propertiesDao.getProperties(Module.VOLGA).toMutable();
        // The old values are copied before any edit for the change log.
        Values oldValues = properties.copy();

        String url = request.getParameter(VolgaProperties.URL.getName());
        // A missing or non-numeric id becomes 0, which the positive-id check rejects.
        Integer apiId = NumberUtils.toInt(request.getParameter(VolgaProperties.API_ID.getName()));
        String apiKey = request.getParameter(VolgaProperties.API_KEY.getName());

        // A bad URL is reported with the generic invalid-host message.
        if (!UrlUtils.isValidUrlFormat(url)) {
            throw new MessageException(new Object[]{MessageService.getMessage("portal.config.invalid.host")});
        }

        // Only positive ids pass. For example, "12" is accepted, while "abc" (read as 0) and "-5"
        // are rejected.
        if (apiId <= 0) {
            throw new MessageException(new Object[]{MessageService.getMessage("volga.config.api.id.invalid")});
        }

        // A null, empty or whitespace-only key is rejected. Any other key is stored exactly as
        // sent.
        if (StringUtils.isBlank(apiKey)) {
            throw new MessageException(new Object[]{MessageService.getMessage("volga.config.api.key.invalid")});
        }

        properties.set(VolgaProperties.URL, url);
        properties.set(VolgaProperties.API_ID, apiId);
        properties.set(VolgaProperties.API_KEY, apiKey);
        propertiesDao.setProperties(properties, null);

        // The old and new values are logged only after the write succeeds.
        userActionsLogger.logWithChangedValues(PortalConstructorAction.VOLGA_SETTINGS_EDIT, oldValues.getValues(), properties.getValues());

        return null;
    }
}
