/*
 * Saves the Sberbank payment module's connection timeout and maximum connection count from an
 * admin request, then refreshes the running module. handle checks access and calls
 * persistProperties, then drops the cached properties, reconfigures the module and answers the
 * AJAX call. persistProperties reads the two request parameters and overwrites them in the
 * module's stored values. It then logs the old and new values.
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
import org.cyberix.portal.core.property.modules.SberbankPaymentProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.exception.CyberixException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Контроллер для редактирования настроек банка-эквайера (Сбербанк)
 */
@AsyncHandler(action = "change_payment_settings")
public class ChangePaymentConfigHandler extends ChangePropertiesHandler {

    /**
     * Used only after saving, to clear the properties cache and reconfigure the payment module.
     */
    private final PortalService portalService;

    @Autowired
    public ChangePaymentConfigHandler(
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
        // The try covers only IOException, which comes from writing the AJAX response; it is
        // rethrown wrapped in CyberixException.
        try {
            final String warning = persistProperties(data);
            portalService.invalidateCache(PortalCache.PROPERTIES);
            portalService.reconfigureModule(Module.SBERBANK_PAYMENT);
            // A null result means success and a non-empty string is sent back as a warning;
            // persistProperties in this class always returns null.
            if (warning == null) {
                AjaxTools.sendSuccess(data.getResponse());
            } else if (!warning.isEmpty()) {
                AjaxTools.sendWarning(warning, data.getResponse());
            }
            return null;
        } catch (IOException e) {
            throw new CyberixException(e);
        }
    }

    @Override
    protected String persistProperties(final ServletRequestAttributes data) {
        final HttpServletRequest req = data.getRequest();
        final String connectionTimeout = req.getParameter(SberbankPaymentProperties.SBERBANK_CONNECTION_TIMEOUT.getName());
        final String maxConnections = req.getParameter(SberbankPaymentProperties.SBERBANK_MAX_CONNECTIONS.getName());

        // Loading the full stored set and changing only two keys keeps any other values in it as
        // they were. The copy is taken before any change so the action log can show old against
        // new.
        final Values.Mutable properties = propertiesDao.getProperties(Module.SBERBANK_PAYMENT).toMutable();
        final Values oldValues = properties.copy();

        // NumberUtils.toInt falls back to the property's default when the parameter is missing or
        // not an integer, e.g. "abc" stores the default while "30" stores 30.
        properties.set(SberbankPaymentProperties.SBERBANK_CONNECTION_TIMEOUT, NumberUtils.toInt(connectionTimeout, SberbankPaymentProperties.SBERBANK_CONNECTION_TIMEOUT.getDefaultValue()));
        properties.set(SberbankPaymentProperties.SBERBANK_MAX_CONNECTIONS, NumberUtils.toInt(maxConnections, SberbankPaymentProperties.SBERBANK_MAX_CONNECTIONS.getDefaultValue()));
        propertiesDao.setProperties(properties, null);
        userActionsLogger.logWithChangedValues(PortalConstructorAction.PAYMENT_SETTINGS_EDIT, oldValues.getValues(), properties.getValues());
        return null;
    }
}
