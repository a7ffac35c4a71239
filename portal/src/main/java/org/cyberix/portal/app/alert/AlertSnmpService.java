/*
 * Builds SNMP v2 trap payloads for several kinds of alert and hands each payload to every pooled
 * SNMP client on a background executor. Each public method fills a map from OID to value with the
 * trap OID, the message text, the severity, a name where there is one, a code and the enterprise
 * OID, then passes it with a throttle key to sendToAllSnmpClients. That method reads the repeat
 * period and asks this class's limiter whether the key may pass. If it may, the method submits one
 * task per pool, and each task borrows a client, sends and returns the client. destroy shuts the
 * executor down when the Spring context closes.
 */
package org.cyberix.portal.app.alert;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.pool2.ObjectPool;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.app.EPCons;
import org.cyberix.portal.app.alert.snmp.SnmpClient;
import org.cyberix.portal.app.alert.snmp.SnmpPoolSet;
import org.cyberix.portal.core.PropertyGroup;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.modules.AlertProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.stereotype.Component;

@Component
public class AlertSnmpService implements DisposableBean {

    /**
     * A formatter logger, so the messages given to it are printf-style formats and later arguments
     * fill their placeholders.
     */
    private static final Logger logger = LogManager.getFormatterLogger(AlertSnmpService.class);

    /**
     * The throttle key differs by method: the full message, the formatted text, the raw format or
     * a fixed format string.
     */
    private final AlertNotificationLimiter limiter = new AlertNotificationLimiter();

    /**
     * Up to 250 tasks queue on one core thread; more threads, up to 10, start only once the queue
     * is full. Past that, execute throws in the caller's thread.
     */
    private final ThreadPoolExecutor snmpExecutor = new ThreadPoolExecutor(
        1, 10, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(250),
        (r, executor) -> {
            // Thrown out of the forEach in sendToAllSnmpClients, so pools not yet reached get no
            // task for that trap.
            throw new RejectedExecutionException(
                "Overflow queue size: " + executor.getQueue().size());
        }
    );

    private final PropertiesDao propertiesDao;

    private final SnmpPoolSet snmpPoolSet;

    public AlertSnmpService(PortalDatabase database, SnmpPoolSet snmpPoolSet) {
        this.propertiesDao = database.getProperties();
        this.snmpPoolSet = snmpPoolSet;
    }

    /**
     * shutdown lets tasks already queued finish but refuses new ones, so a notification sent after
     * this point goes to the rejection handler and throws.
     */
    @Override
    public void destroy() {
        snmpExecutor.shutdown();
    }

    /**
     * Throttled by the full message text, so any change in the text opens a new window. Each
     * public method logs at info before throttling, so suppressed alerts still appear in the log.
     */
    public void sendNotificationSms(int severity, String gateName, int code, String message) {
        logger.info(
            "AlertSnmpTools.sendNotificationSmsSpamControl: notification message="
                    + message
                    + "; severity="
                    + severity
                    + "; code="
                    + code
        );

        // Trap OID, four varbinds and the enterprise OID make six entries.
        Map<OID, Variable> oidValues = new HashMap<>(6);
        // Each kind of notification has its own trap OID, except the two NBI overloads, which
        // share one. All of them use the same enterprise OID.
        oidValues.put(SnmpConstants.snmpTrapOID, new OID("1.3.6.1.4.1.35265.2.2.1.2.1.1"));
        oidValues.put(new OID("1.3.6.1.4.1.35265.2.2.1.2.2.1"), new OctetString(message));
        oidValues.put(new OID("1.3.6.1.4.1.35265.2.2.1.2.2.2"), new Integer32(severity));
        oidValues.put(new OID("1.3.6.1.4.1.35265.2.2.1.2.2.3"), new OctetString(gateName));
        oidValues.put(new OID("1.3.6.1.4.1.35265.2.2.1.2.2.4"), new Integer32(code));
        oidValues.put(SnmpConstants.snmpTrapEnterprise, new OID("1.3.6.1.4.1.35265.2.2"));
        sendToAllSnmpClients(oidValues, message);
    }

    /**
     * The gate name is always "DB1". Throttled by the full message text.
     */
    public void sendNotificationDB(String message, int severity, int code) {
        logger.info(
            "AlertSnmpTools.sendNotificationDB: notification message="
                    + message
                    + "; severity="
                    + severity
                    + "; code="
                    + code
        );

        Map<OID, Variable> oidValues = new HashMap<>(6);
        oidValues.put(SnmpConstants.snmpTrapOID, new OID("1.3.6.1.4.1.35265.2.2.1.1.1.1"));
        oidValues.put(new OID("1.3.6.1.4.1.35265.2.2.1.1.2.1"), new OctetString(message));
        oidValues.put(new OID("1.3.6.1.4.1.35265.2.2.1.1.2.2"), new Integer32(severity));
        oidValues.put(new OID("1.3.6.1.4.1.35265.2.2.1.1.2.3"), new OctetString("DB1"));
        oidValues.put(new OID("1.3.6.1.4.1.35265.2.2.1.1.2.4"), new Integer32(code));
        oidValues.put(SnmpConstants.snmpTrapEnterprise, new OID("1.3.6.1.4.1.35265.2.2"));
        sendToAllSnmpClients(oidValues, message);
    }

    public void sendNotificationConfig(
        int severity,
        String portalName,
        ConfigMessage message,
        Object... messageArgs
    ) {
        // The message id is sent as the code varbind.
        int messageId = message.getId();

        // This logs the ConfigMessage object itself, not the formatted text.
        logger.info(
            "AlertSnmpTools.sendNotificationConfig: notification message="
                    + message
                    + "; severity="
                    + severity
                    + "; code="
                    + messageId
        );

        // The formatted text is the throttle key, so different args give separate windows.
        String formattedMessage = String.format(message.getText(), messageArgs);

        Map<OID, Variable> oidValues = new HashMap<>(6);
        oidValues.put(SnmpConstants.snmpTrapOID, new OID("1.3.6.1.4.1.35265.2.2.1.5.1.1"));
        oidValues.put(new OID("1.3.6.1.4.1.35265.2.2.1.5.2.1"), new OctetString(formattedMessage));
        oidValues.put(new OID("1.3.6.1.4.1.35265.2.2.1.5.2.2"), new Integer32(severity));
        oidValues.put(new OID("1.3.6.1.4.1.35265.2.2.1.5.2.3"), new OctetString(portalName));
        oidValues.put(new OID("1.3.6.1.4.1.35265.2.2.1.5.2.4"), new Integer32(messageId));
        oidValues.put(SnmpConstants.snmpTrapEnterprise, new OID("1.3.6.1.4.1.35265.2.2"));
        sendToAllSnmpClients(oidValues, formattedMessage);
    }

    /**
     * The name varbind is fixed to "NBI". Throttled by the full message text, unlike the other
     * overload.
     */
    public void sendNotificationNBI(String message, int severity, int code) {
        logger.info(
            "AlertSnmpTools.sendNotificationNBI: notification message="
                    + message
                    + "; severity="
                    + severity
                    + "; code="
                    + code
        );

        Map<OID, Variable> oidValues = new HashMap<>(6);
        oidValues.put(SnmpConstants.snmpTrapOID, new OID("1.3.6.1.4.1.35265.2.2.1.3.1.1"));
        oidValues.put(new OID("1.3.6.1.4.1.35265.2.2.1.3.2.1"), new OctetString(message));
        oidValues.put(new OID("1.3.6.1.4.1.35265.2.2.1.3.2.2"), new Integer32(severity));
        oidValues.put(new OID("1.3.6.1.4.1.35265.2.2.1.3.2.3"), new OctetString("NBI"));
        oidValues.put(new OID("1.3.6.1.4.1.35265.2.2.1.3.2.4"), new Integer32(code));
        oidValues.put(SnmpConstants.snmpTrapEnterprise, new OID("1.3.6.1.4.1.35265.2.2"));
        sendToAllSnmpClients(oidValues, message);
    }

    /**
     * All calls of this overload share one throttle window, keyed by the fixed format, whatever
     * the command or detail.
     */
    public void sendNotificationNBI(String command, String detail, int code, int severity) {
        // The formatter logger fills the %s/%d placeholders from the arguments.
        logger.info(
            "AlertSnmpTools.sendNotificationNBI: "
                    + "notification command='%s'; detail='%s' "
                    + "severity=%d; code=%d",
            command,
            detail,
            severity,
            code
        );

        // The placeholders run command, code, detail, which is not the parameter order. With
        // command "X", code 5 and detail "d", the message ends "Command: 'X', error code 5, detail
        // 'd'".
        String format = "Error from NBI SOAP/XML service. Command: '%s', error code %d, detail '%s'";
        String message = String.format(format, command, code, detail);

        Map<OID, Variable> oidValues = new HashMap<>(6);
        oidValues.put(SnmpConstants.snmpTrapOID, new OID("1.3.6.1.4.1.35265.2.2.1.3.1.1"));
        oidValues.put(new OID("1.3.6.1.4.1.35265.2.2.1.3.2.1"), new OctetString(message));
        oidValues.put(new OID("1.3.6.1.4.1.35265.2.2.1.3.2.2"), new Integer32(severity));
        oidValues.put(new OID("1.3.6.1.4.1.35265.2.2.1.3.2.3"), new OctetString("NBI"));
        oidValues.put(new OID("1.3.6.1.4.1.35265.2.2.1.3.2.4"), new Integer32(code));
        oidValues.put(SnmpConstants.snmpTrapEnterprise, new OID("1.3.6.1.4.1.35265.2.2"));
        sendToAllSnmpClients(oidValues, format);
    }

    /**
     * The gate-name varbind is left out, so there are five entries. Throttled per PaymentMessage,
     * keyed by its unformatted text.
     */
    public void sendPaymentsNotification(int severity, PaymentMessage message, Object... args) {
        String messageFormat = message.getText();
        Map<OID, Variable> oidValues = new HashMap<>(5);
        oidValues.put(SnmpConstants.snmpTrapOID, new OID("1.3.6.1.4.1.35265.2.2.1.4.1.1"));
        oidValues.put(
            new OID("1.3.6.1.4.1.35265.2.2.1.4.2.1"),
            new OctetString(String.format(messageFormat, args))
        );
        oidValues.put(new OID("1.3.6.1.4.1.35265.2.2.1.4.2.2"), new Integer32(severity));
        // The id goes in the slot that the other methods use for the name, as an Integer32, and
        // there is no fourth varbind.
        oidValues.put(new OID("1.3.6.1.4.1.35265.2.2.1.4.2.3"), new Integer32(message.getId()));
        oidValues.put(SnmpConstants.snmpTrapEnterprise, new OID("1.3.6.1.4.1.35265.2.2"));
        sendToAllSnmpClients(oidValues, messageFormat);
    }

    public void notifyNgwInitError(Throwable throwable) {
        String message = String.format("Failed to init NGW client. Reason: '%s'", throwable.toString());
        sendNotificationSms(EPCons.LOG_SEVERITY_FATAL, "<none>", 999, message);
    }

    /**
     * One task per pool shares the same oidValues map, which is not changed after this call. The
     * period is read on every call.
     */
    private void sendToAllSnmpClients(Map<OID, Variable> oidValues, String messageFormat) {
        // Read on every call, so a changed repeat period applies to the next notification.
        PropertyGroup group = propertiesDao.getGroup(Module.ALERT, null);
        Duration minRepeatPeriod =
                propertiesDao.getSingleValueOrDefault(group, AlertProperties.MIN_REPEAT_PERIOD);

        // A rejected key submits nothing and leaves the window where it was. An accepted key
        // records the time even when the pool set is empty.
        if (limiter.trySubmitMessage(messageFormat, minRepeatPeriod)) {
            // Tasks are submitted in the caller's thread. A RejectedExecutionException from a full
            // executor is not caught here, so it reaches the caller of the public method.
            snmpPoolSet.getPools().forEach(
                objectPool -> snmpExecutor.execute(
                    () -> {
                        // Each pool's failure is caught and logged on the executor thread, so one
                        // unreachable target does not affect the tasks for other pools, and the
                        // caller never sees it.
                        try {
                            send(objectPool, oidValues);
                        } catch (Exception e) {
                            logger.error("Could not send notification", e);
                        }
                    }
                )
            );
        } else {
            logger.debug("Notification ignored (format: %s)", messageFormat);
        }
    }

    private void send(ObjectPool<SnmpClient> objectPool, Map<OID, Variable> oidValues)
            throws Exception {
        // Starts as null so that, if borrowObject throws, the finally block has nothing to return.
        SnmpClient client = null;

        // The client goes back to the pool even when sendV2 throws, so a failed send does not keep
        // it borrowed.
        try {
            client = objectPool.borrowObject();
            client.sendV2(oidValues);
        } finally {
            if (client != null) {
                objectPool.returnObject(client);
            }
        }
    }
}
