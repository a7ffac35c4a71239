/*
 * Saves the global alert settings sent from a form: two on/off flags, an email subject and body,
 * and a minimum repeat period in seconds. It loads the ALERT module values, keeps an unchanged
 * copy, overwrites these five keys, stores the result, clears the properties cache, and logs the
 * old and new values. The confirmation message goes into the HTTP session. The JSON reply carries
 * only the success flag added by the base class.
 */
package org.cyberix.portal.admin.handler.alert;

import java.time.Duration;

import javax.servlet.http.HttpServletRequest;

import org.cyberix.portal.admin.handler.AsyncHandler;
import org.cyberix.portal.admin.log.PortalConstructorAction;
import org.cyberix.portal.admin.log.UserActionsLogger;
import org.cyberix.portal.admin.service.MessageService;
import org.cyberix.portal.admin.service.PortalService;
import org.cyberix.portal.commons.rpc.PortalCache;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.AlertProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.exception.CyberixException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;

@AsyncHandler(action = "change_alert_settings")
public class ChangeAlertConfigHandler extends AbstractAlertHandler {

    private final PropertiesDao propertiesDao;
    private final PortalService portalService;
    private final UserActionsLogger userActionsLogger;

    @Autowired
    ChangeAlertConfigHandler(
            PortalDatabase database,
            PortalService portalService,
            UserActionsLogger userActionsLogger) {
        super(database);
        this.propertiesDao = database.getProperties();
        this.portalService = portalService;
        this.userActionsLogger = userActionsLogger;
    }

    @Override
    protected boolean handle(
            HttpServletRequest request,
            JSONObject response) throws CyberixException {

        // A checked HTML checkbox sends "on" and an unchecked one sends nothing. Putting the
        // constant first makes a missing parameter give false instead of a NullPointerException.
        boolean sendSms = "on".equals(request.getParameter(AlertProperties.SEND_SMS.getName()));
        boolean sendEmail = "on".equals(request.getParameter(AlertProperties.SEND_EMAIL.getName()));
        // Subject and body are stored as sent, so they are null if the parameter is absent.
        String emailSubject = request.getParameter(AlertProperties.EMAIL_SUBJECT.getName());
        String emailBody = request.getParameter(AlertProperties.EMAIL_BODY.getName());
        // Integer.parseInt throws NumberFormatException for a missing or non-numeric value, before
        // anything is loaded or stored. For example, "300" becomes Duration.ofSeconds(300), five
        // minutes.
        int minRepeatPeriod = Integer.parseInt(request.getParameter(AlertProperties.MIN_REPEAT_PERIOD.getName()));

        Values.Mutable properties = propertiesDao.getProperties(Module.ALERT).toMutable();
        // The copy is taken before the set calls so that the action log below receives the values
        // as they were before the change.
        Values oldValues = properties.copy();

        properties.set(AlertProperties.SEND_SMS, sendSms);
        properties.set(AlertProperties.SEND_EMAIL, sendEmail);
        properties.set(AlertProperties.EMAIL_SUBJECT, emailSubject);
        properties.set(AlertProperties.EMAIL_BODY, emailBody);
        properties.set(AlertProperties.MIN_REPEAT_PERIOD, Duration.ofSeconds(minRepeatPeriod));

        // The second argument is the portal id in ChangePhonePlaceholderHandler; null here matches
        // the portal-less getProperties(Module.ALERT) read above.
        propertiesDao.setProperties(properties, null);

        // Cleared after the write, so a later read through the PROPERTIES cache loads the new
        // values.
        portalService.invalidateCache(PortalCache.PROPERTIES);

        userActionsLogger.logWithChangedValues(
                PortalConstructorAction.ALERT_SETTINGS_EDIT,
                oldValues.getValues(),
                properties.getValues());

        request.getSession().setAttribute("success", MessageService.getMessage("common.data.saved"));

        return true;
    }
}
