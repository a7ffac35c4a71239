/*
 * Saves the SATS settings from the admin form. handle checks access and calls persistProperties,
 * which stores the values and logs the change. Afterwards handle invalidates the properties cache
 * and reconfigures the module no matter what persistProperties returned. It then sends success for
 * null, a warning for non-empty text, and nothing for an empty string. The persistProperties shown
 * here always returns null.
 */
package org.cyberix.portal.admin.handler;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.math.NumberUtils;
import org.cyberix.portal.admin.log.PortalConstructorAction;
import org.cyberix.portal.admin.log.UserActionsLogger;
import org.cyberix.portal.admin.service.PortalService;
import org.cyberix.portal.admin.tools.AjaxTools;
import org.cyberix.portal.commons.rpc.PortalCache;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.SatsProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.exception.CyberixException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Обработчик, сохранения настроек sats
 */
@AsyncHandler(action = "change_sats_settings")
public class ChangeSatsConfigHandler extends ChangePropertiesHandler {
    /**
     * Сервис для работы с порталом
     */
    private final PortalService portalService;

    /**
     * Создаёт ChangeSatsConfigHandler
     * @param database          Дао к бд, нужен, чтобы сохранить настройки
     * @param portalService     Сервис для реконфигурации
     * @param userActionsLogger Логировщик действий пользователя
     */
    @Autowired
    public ChangeSatsConfigHandler(
            final PortalDatabase database,
            final PortalService portalService,
            final UserActionsLogger userActionsLogger
    ) {
        super(database, userActionsLogger);
        this.portalService = portalService;
    }

    @Override
    public Void handle(final ServletRequestAttributes data) throws CyberixException {
        checkAccess();
        try {
            String alert = persistProperties(data);
            // These two steps run before any response and regardless of the result of the save.
            portalService.invalidateCache(PortalCache.PROPERTIES);
            portalService.reconfigureModule(Module.SATS);
            // null means success, non-empty text becomes a warning, and an empty string is assumed
            // to have had its response written already.
            if (alert == null){
                AjaxTools.sendSuccess(data.getResponse());
            } else if (!alert.isEmpty()) {
                AjaxTools.sendWarning(alert, data.getResponse());
            }
            return null;
        } catch (IOException e) {
            throw new CyberixException(e);
        }
    }

    @Override
    protected String persistProperties(final ServletRequestAttributes data) {
        HttpServletRequest request = data.getRequest();
        Values.Mutable properties = propertiesDao.getProperties(Module.SATS).toMutable();
        Values oldValue = properties.copy();

        // The checkbox counts as checked only for the exact value "on"; a missing parameter means
        // disabled.
        boolean enabled = "on".equals(request.getParameter(SatsProperties.ENABLED.getName()));
        String maxConnection = request.getParameter(SatsProperties.MAX_CONNECTIONS.getName());
        String connectionTimeout = request.getParameter(SatsProperties.CONNECTION_TIMEOUT.getName());
        String nasId = request.getParameter(SatsProperties.NAS_ID.getName());
        String nasSecret = request.getParameter(SatsProperties.NAS_SECRET.getName());
        String url = request.getParameter(SatsProperties.URL.getName());
        properties.set(SatsProperties.ENABLED, enabled);
        // When disabled, only the flag is saved and the other stored SATS values are left as they
        // were.
        if (enabled) {
            // Missing or non-numeric input falls back to the property's default, so "" or "ten"
            // stores the default rather than 0.
            properties.set(SatsProperties.MAX_CONNECTIONS, NumberUtils.toInt(maxConnection,
                    SatsProperties.MAX_CONNECTIONS.getDefaultValue()));
            properties.set(SatsProperties.CONNECTION_TIMEOUT, NumberUtils.toInt(connectionTimeout,
                    SatsProperties.CONNECTION_TIMEOUT.getDefaultValue()));
            properties.set(SatsProperties.NAS_ID, nasId);
            properties.set(SatsProperties.NAS_SECRET, nasSecret);
            properties.set(SatsProperties.URL, url);
        }
        // The whole mutable set is written back, including entries that were not touched.
        propertiesDao.setProperties(properties, null);
        userActionsLogger.logWithChangedValues(
                PortalConstructorAction.SATS_SETTINGS_EDIT,
                oldValue.getValues(),
                properties.getValues()
        );
        return null;
    }
}
