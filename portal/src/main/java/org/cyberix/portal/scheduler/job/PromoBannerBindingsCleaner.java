/*
 * Scheduled job that deletes promo banner bindings older than a configured lifetime. The
 * constructor takes the DAO from the portal database and passes the configured run period to
 * ScheduledTask. Each run makes one DAO call and logs how many bindings were removed.
 */
package org.cyberix.portal.scheduler.job;

import java.time.Duration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PromoBannerBindingsDao;
import org.cyberix.portal.scheduler.ScheduledTask;
import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Таск, удаляющий устаревшие промо-привязки рекламных баннеров.
 */
@Component
public class PromoBannerBindingsCleaner extends ScheduledTask {
    private static final Logger logger = LogManager.getFormatterLogger();

    private final Duration bindingsLifetime;
    private final PromoBannerBindingsDao promoBannerBindingsDao;

    public PromoBannerBindingsCleaner(
            @Value("${portal.scheduler.promoBindingsCleaner.bindingsLifetime}") Duration bindingsLifetime,
            @Value("${portal.scheduler.promoBindingsCleaner.period}") Duration cleanPeriod,
            PortalDatabase database,
            Scheduler scheduler) {
        super(scheduler);
        this.promoBannerBindingsDao = database.getPromoBannerBindings();
        this.bindingsLifetime = bindingsLifetime;
        // The period is passed as whole seconds in a string, so a period of PT1H becomes "3600"
        // and any fraction of a second is dropped.
        this.setPeriod(String.valueOf(cleanPeriod.getSeconds()));
    }

    @SuppressWarnings("squid:S2221")
    @Override
    public void execute(JobExecutionContext context) {
        try {
            int removedCount = promoBannerBindingsDao.removeBindingsOlderThan(bindingsLifetime);
            logger.info("Removed " + removedCount + " promo banner bindings");
        } catch (Exception e) {
            logger.error("Failed to clear promo banner bindings", e);
        }
    }
}
