/*
 * Sends an alert as SMS and/or email to configured destinations after a rate check. sendMessages
 * reloads the ALERT module settings on each call, asks the limiter whether this message format may
 * go out now, formats the text, then passes it to sendSms and sendEmail. Those two pick
 * destinations by subtype and call the notification service once per match. The limiter is the
 * only state kept between calls.
 */
package org.cyberix.portal.app.alert;

import java.time.Duration;
import java.util.Collection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.AlertProperties;
import org.cyberix.portal.core.property.values.AlertDestination;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.service.NotificationService;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.springframework.stereotype.Component;

@Component
public class AlertMessageService {

    private static final Logger logger = LogManager.getFormatterLogger(AlertMessageService.class);

    /**
     * Kept per instance, so repeat windows are tracked for as long as this bean lives, keyed by
     * the unformatted message format.
     */
    private final AlertNotificationLimiter limiter = new AlertNotificationLimiter();

    private final PropertiesDao propertiesDao;

    private final NotificationService notificationService;

    public AlertMessageService(PortalDatabase database, NotificationService notificationService) {
        this.propertiesDao = database.getProperties();
        this.notificationService = notificationService;
    }

    public void sendMessages(String emailSubject, String messageFormat, Object... args) {
        logger.debug("AlertMessagesTools.send: Start.");

        // Settings are read on every call, so changes to destinations, flags or the repeat period
        // apply to the next alert.
        Values properties = propertiesDao.getProperties(Module.ALERT);
        Collection<AlertDestination> destinations = properties.getOrDefault(AlertProperties.DESTINATIONS);
        Duration minRepeatPeriod = properties.getOrDefault(AlertProperties.MIN_REPEAT_PERIOD);
        boolean sendSms = properties.getOrDefault(AlertProperties.SEND_SMS);
        boolean sendEmail = properties.getOrDefault(AlertProperties.SEND_EMAIL);
        String emailSubjectFromAdmin = properties.getOrDefault(AlertProperties.EMAIL_SUBJECT);
        String emailBodyFromAdmin = properties.getOrDefault(AlertProperties.EMAIL_BODY);

        // The check uses the format string, not the formatted text, so two alerts with the same
        // format but different arguments count as repeats within minRepeatPeriod; formatting only
        // happens once the check passes.
        if (!limiter.trySubmitMessage(messageFormat, minRepeatPeriod)) {
            logger.debug("AlertMessagesTools.send: Ignore.");
            return;
        }

        String text = String.format(messageFormat, args);

        if (sendSms) {
            sendSms(text, destinations);
        }
        if (sendEmail) {
            // A non-empty admin subject replaces the caller's subject; a non-empty admin body goes
            // before the alert text with a blank line, e.g. body "Check gateway" and text "X
            // failed" give "Check gateway\n\nX failed".
            sendEmail(
                emailSubjectFromAdmin.isEmpty() ? emailSubject : emailSubjectFromAdmin,
                emailBodyFromAdmin.isEmpty() ? text : emailBodyFromAdmin + "\n\n" + text,
                destinations
            );
        }

        logger.debug("AlertMessagesTools.send: End.");
    }

    private void sendEmail(String subject, String text, Collection<AlertDestination> destinations) {

        for (AlertDestination dest : destinations) {
            if (dest instanceof AlertDestination.Email) {
                try {
                    AlertDestination.Email emailDest = ((AlertDestination.Email) dest);
                    notificationService.sendEmail(emailDest.getAddress(), subject, text);
                } catch (NgwException e) {
                    logger.error("%s", e.getMessage());
                }
            }
        }
    }

    private void sendSms(String text, Collection<AlertDestination> destinations) {
        for (AlertDestination dest : destinations) {
            if (dest instanceof AlertDestination.Sms) {
                try {
                    AlertDestination.Sms smsDest = ((AlertDestination.Sms) dest);
                    notificationService.sendAlertSms(smsDest.getPhone(), text);
                } catch (NgwException e) {
                    logger.error("%s", e.getMessage());
                }
            }
        }
    }
}
