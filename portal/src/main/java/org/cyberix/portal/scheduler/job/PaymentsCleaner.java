/*
 * Periodically removes payments left unpaid longer than the configured expiration, using the
 * payments DAO from PortalDatabase. Its schedule comes from the paymentsCleanerPeriod scheduler
 * setting. If scheduling the job fails, it sends an alert message and an SNMP notification with
 * fatal severity instead.
 */
package org.cyberix.portal.scheduler.job;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.app.EPCons;
import org.cyberix.portal.app.alert.AlertMessageService;
import org.cyberix.portal.app.alert.AlertSnmpService;
import org.cyberix.portal.app.alert.PaymentMessage;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.SberbankPaymentsDao;
import org.cyberix.portal.payments.sberbank.SberbankConstants;
import org.cyberix.portal.scheduler.ScheduledTask;
import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class PaymentsCleaner extends ScheduledTask {


    private final static Logger logger = LogManager.getFormatterLogger();
    private final SberbankPaymentsDao sberbankPayments;
    private final AlertMessageService messageService;
    private final AlertSnmpService snmpService;

    public PaymentsCleaner(@Value("#{schedulerConfig.get('paymentsCleanerPeriod')}") String period,
                           PortalDatabase database,
                           AlertMessageService messageService,
                           AlertSnmpService snmpService,
                           Scheduler scheduler) {
        super(scheduler);
        this.sberbankPayments = database.getSberbankPayments();
        this.messageService = messageService;
        this.snmpService = snmpService;
        // Both settings must be in place before Spring calls the inherited reconfigure after
        // construction, which is when they are first read.
        setPeriod(period);
        // With a cron period this also fires the job once right away; a seconds-based period is
        // not affected by this flag.
        setStartNow(true);
    }

    @Override
    public void execute(JobExecutionContext context) {
        logger.info("Start payments cleaner job");
        // The returned list holds the removed orders and is used here only for the count.
        List<String> removedOrders = sberbankPayments.removeUnpaid(SberbankConstants.PAYMENT_EXPIRATION_DURATION);
        logger.info("Total unpaid payments removed: " + removedOrders.size());
    }

    @Override
    public void onReconfigureFailed() {
        messageService.sendMessages("Cyberix Portal. Payments error", "Ошибка инициализации менеджера архивации платежей");
        snmpService.sendPaymentsNotification(EPCons.LOG_SEVERITY_FATAL, PaymentMessage.COULD_NOT_INITIALIZE_PAYMENTS_BACKUP_MANAGER);
    }
}
