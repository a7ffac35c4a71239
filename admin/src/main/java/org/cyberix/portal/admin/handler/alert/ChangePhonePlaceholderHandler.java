/*
 * Turns one per-portal flag, ConfigProperties.PLACEHOLDER_PHONE_ENABLED in the VP_CONFIG module,
 * on or off for the portal resolved from the request. It extends AbstractConstructorHandler
 * directly, so it does not go through AbstractAlertHandler's authority check, class lock or
 * "success" JSON. Instead it replies through AjaxTools.sendSuccess.
 */
package org.cyberix.portal.admin.handler.alert;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.cyberix.portal.admin.handler.AbstractConstructorHandler;
import org.cyberix.portal.admin.handler.AsyncHandler;
import org.cyberix.portal.admin.tools.AjaxTools;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.ConfigProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.ServletRequestAttributes;

@AsyncHandler(action = "change_phone_placeholder_enabled")
public class ChangePhonePlaceholderHandler extends AbstractConstructorHandler {
    private static final Logger logger = LoggerFactory.getLogger(ChangePhonePlaceholderHandler.class);

    private final PropertiesDao propertiesDao;

    public ChangePhonePlaceholderHandler(final PortalDatabase portalDatabase) {
        super(portalDatabase);
        propertiesDao = portalDatabase.getProperties();
    }

    @Override
    public Void handle(final ServletRequestAttributes data) throws Exception {
        final HttpServletRequest request = data.getRequest();
        final Portal portal = getPortal(request);
        final int portalId = portal.getId();
        // Boolean.parseBoolean gives true only for "true" in any letter case. An absent parameter,
        // "on" or "1" all give false.
        final boolean indexPlaceholderPhoneEnable = Boolean.parseBoolean(request.getParameter(
                "indexPlaceholderPhoneEnable"));

        // Load and save both use the same portalId, so only that portal's VP_CONFIG values change.
        Values.Mutable properties = propertiesDao.getProperties(Module.VP_CONFIG, portalId).toMutable();
        properties.set(ConfigProperties.PLACEHOLDER_PHONE_ENABLED, indexPlaceholderPhoneEnable);
        propertiesDao.setProperties(properties, portalId);

        // The property is already saved. A failure to write the reply is only logged at warn
        // level, and the method still returns normally.
        try {
            AjaxTools.sendSuccess(data.getResponse());
        } catch (IOException e) {
            logger.warn("Unable to send success response", e);
        }
        return null;
    }
}
