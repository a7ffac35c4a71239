/*
 * Periodically loads all portals under the root access scope, asks the tariff-links DAO for each
 * one's links and collects those with none into a single logged error and SNMP alert. The run
 * interval or cron expression comes from the schedulerConfig key tariffCheckerPeriod, and
 * scheduling itself is done by the base class's reconfigure.
 */
package org.cyberix.portal.scheduler.job;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.app.EPCons;
import org.cyberix.portal.app.alert.AlertSnmpService;
import org.cyberix.portal.app.alert.ConfigMessage;
import org.cyberix.portal.core.AccessScope;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.TariffLink;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PortalsDao;
import org.cyberix.portal.database.dao.TariffLinksDao;
import org.cyberix.portal.scheduler.ScheduledTask;
import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Raises one SNMP alert listing the portals that have no tariff links. Nothing is sent when every
 * portal has at least one.
 */
@Component
public class PortalTariffChecker extends ScheduledTask {

    private final static Logger logger = LogManager.getFormatterLogger();

    private final TariffLinksDao tariffLinksDao;
    private final PortalsDao portalsDao;
    private final AlertSnmpService snmpService;

    /**
     * The period string is digits-only seconds or a cron expression after schedulerConfig resolves
     * it; startNow stays false here, so a cron schedule waits for its first fire time.
     */
    public PortalTariffChecker(@Value("#{schedulerConfig.get('tariffCheckerPeriod')}") String period,
                               PortalDatabase database,
                               AlertSnmpService snmpService,
                               Scheduler scheduler) {
        super(scheduler);
        this.tariffLinksDao = database.getTariffLinks();
        this.portalsDao = database.getPortals();
        this.snmpService = snmpService;
        // setPeriod rejects null. The trigger is built only later, when reconfigure runs after
        // construction.
        setPeriod(period);
    }

    @Override
    public void execute(JobExecutionContext context) {
        logger.info("Start portal tariff checker job");
        // Every exception, including DAO failures, is logged and swallowed here. Quartz therefore
        // sees the run as finished, and a failure partway through the loop sends no alert for the
        // portals already found.
        try {
            List<Portal> allPortals = portalsDao.getAll(AccessScope.ROOT);
            List<Portal> portalsWithNoTariffs = new ArrayList<>();
            for (Portal portal : allPortals) {
                // One tariff-link query per portal.
                List<TariffLink> links = tariffLinksDao.getLinks(portal.getId());
                if (links.isEmpty())
                    portalsWithNoTariffs.add(portal);
            }
            if (!portalsWithNoTariffs.isEmpty()) {
                // Names are joined in brackets, e.g. portals "a" and "b" give "[a,b]".
                String portals = portalsWithNoTariffs.stream()
                        .map(Portal::getName)
                        .collect(Collectors.joining(",", "[", "]"));
                logger.error("Portals " + portals + " have no tariffs!");
                // The same bracketed list that was logged goes into the alert as its detail.
                snmpService.sendNotificationConfig(EPCons.LOG_SEVERITY_ERROR, "<none>", ConfigMessage.PORTALS_HAVE_NO_TARIFFS, portals);
            }
        } catch (Exception e) {
            logger.error("PortalTariffCheckerJob exception", e);
        }
    }
}
