/*
 * Handles the "change_advert_settings" action. It resolves the portal, requires write authority on
 * portal adverts, and applies the form parameters to the portal's ADVERT properties. It then saves
 * them, logs the changed values and clears the properties cache. saveSettings reports problems by
 * putting "error" or "errorFields" into the shared result object, and handle sets success true
 * only when neither key is present.
 */
package org.cyberix.portal.admin.handler;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.admin.auth.Authorities;
import org.cyberix.portal.admin.log.PortalAction;
import org.cyberix.portal.admin.log.UserActionsLogger;
import org.cyberix.portal.admin.service.MessageService;
import org.cyberix.portal.admin.service.PortalService;
import org.cyberix.portal.admin.tools.AuthorityTools;
import org.cyberix.portal.commons.rpc.PortalCache;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.AdvertProperties;
import org.cyberix.portal.core.property.values.AdvertParameter;
import org.cyberix.portal.core.property.values.AdvertisingPlatform;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.exception.SystemErrorException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.request.ServletRequestAttributes;

@AsyncHandler(action = "change_advert_settings")
public class ChangeAdvertConfigHandler extends AbstractConstructorHandler {
    private static final Logger logger = LogManager.getFormatterLogger(ChangeAdvertConfigHandler.class);

    /**
     * Platform-specific fields arrive as "platform.<name>", and validation errors are keyed the
     * same way so the form can match them to fields.
     */
    private static final String PLATFORM_PARAM_PREFIX = "platform.";

    private final PropertiesDao propertiesDao;

    private final PortalService portalService;
    private final UserActionsLogger userActionsLogger;

    @Autowired
    public ChangeAdvertConfigHandler(PortalDatabase database, PortalService portalService, final UserActionsLogger userActionsLogger) {
        super(database);
        propertiesDao = database.getProperties();

        this.portalService = portalService;
        this.userActionsLogger = userActionsLogger;
    }

    @Override
    public Void handle(final ServletRequestAttributes data) throws CyberixException {
        HttpServletRequest request = data.getRequest();
        JSONObject result = new JSONObject();
        Portal portal = getPortal(request);

        AuthorityTools.checkWriteAuthority(Authorities.PORTAL_ADVERT, portal);

        saveSettings(request, portal, result);

        // Example: when Volga is enabled with a blank location, "error" is set but the other
        // settings are still saved, so the reply says false even though data was written.
        result.put("success", result.isNull("errorFields") && result.isNull("error"));

        try {
            result.write(data.getResponse().getWriter());
        } catch (IOException e) {
            logger.warn("Failed to write response", e);
            throw new SystemErrorException(e);
        }
        return null;
    }

    private void saveSettings(
            HttpServletRequest request,
            Portal portal,
            JSONObject result
    ) {
        Values.Mutable properties = propertiesDao.getProperties(org.cyberix.portal.core.property.Module.ADVERT, portal.getId()).toMutable();
        // A snapshot taken before any change, which supplies the old side of the audit-log diff.
        Values oldValues = properties.copy();

        // Checkbox semantics: only the value "on" enables adverts, and an absent parameter means
        // disabled.
        boolean advertEnabled = "on".equals(request.getParameter(AdvertProperties.ENABLED.getName()));

        if (advertEnabled) {
            AdvertisingPlatform platform;
            try {
                // A missing platform (NullPointerException) or an unknown name
                // (IllegalArgumentException) is caught here. The method then returns before
                // anything is saved or logged.
                platform = AdvertisingPlatform.valueOf(request.getParameter(AdvertProperties.PLATFORM.getName()));
            } catch (RuntimeException e) {
                result.put("error", MessageService.getMessage("vpadvertmanage.platform.choose"));
                return;
            }
            JSONObject paramsJson = new JSONObject();

            for (AdvertParameter parameter : platform.getParameters()) {
                // Absent parameters are skipped. Present ones are converted by the parameter's
                // declared type before validation.
                String value = request.getParameter(PLATFORM_PARAM_PREFIX + parameter.getName());
                if (value != null)
                    paramsJson.put(parameter.getName(), parameter.getType().convert(value));
            }

            // An empty map means the configuration is valid. Otherwise it maps each failing
            // parameter name to a message key.
            Map<String, String> errorParams = platform.validateConfig(paramsJson);

            if (errorParams.isEmpty()) {
                properties.set(AdvertProperties.PLATFORM, platform);
                properties.set(AdvertProperties.PLATFORM_PARAMS, paramsJson);
            } else {
                // Message keys are translated and prefixed to match the field names. Returning
                // here leaves every property unchanged in storage.
                JSONObject errorFields = new JSONObject();
                errorParams.forEach((name, message) -> errorFields.put(PLATFORM_PARAM_PREFIX + name,
                        MessageService.getMessage(message)));
                result.put("errorFields", errorFields);
                return;
            }
        }

        // When adverts are disabled, only this flag changes, and the previously stored platform
        // and parameters are kept.
        properties.set(AdvertProperties.ENABLED, advertEnabled);

        boolean enabled = "on".equals(request.getParameter(AdvertProperties.VOLGA_ENABLED.getName()));

        String location = request.getParameter(AdvertProperties.VOLGA_LOCATION.getName());

        // With Volga enabled and a blank location, the error is recorded, the old location stays,
        // VOLGA_ENABLED is still set to true, and everything is saved.
        if (enabled) {
            if (StringUtils.isBlank(location)) {
                result.put("error", MessageService.getMessage("volga.location.invalid"));
            } else {
                properties.set(AdvertProperties.VOLGA_LOCATION, location);
            }
        }
        properties.set(AdvertProperties.VOLGA_ENABLED, enabled);

        // Save, audit log and cache invalidation run in this order only when no early return
        // happened above.
        propertiesDao.setProperties(properties, portal.getId());

        userActionsLogger.logWithChangedValues(PortalAction.ADV_SETTINGS_EDIT, oldValues.getValues(), properties.getValues());

        portalService.invalidateCache(PortalCache.PROPERTIES);
    }
}
