/*
 * Base for tasks run by a Quartz Scheduler. A subclass sets its period, and optionally startNow
 * and enabled. Then reconfigure, called by Spring after construction or later through
 * Reconfigurable, replaces the task's job and trigger with ones built from those settings. The job
 * class is always JobDelegate: reconfigure stores a Consumer bound to this instance's execute in
 * the job data, and JobDelegate takes that Consumer out of the map and runs it. Any scheduling or
 * runtime failure is logged and handed to onReconfigureFailed rather than thrown, so a broken task
 * does not abort bean creation.
 */
package org.cyberix.portal.scheduler;

import java.util.Objects;
import java.util.function.Consumer;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.commons.Reconfigurable;
import org.jetbrains.annotations.NotNull;
import org.quartz.CronExpression;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.ScheduleBuilder;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;

public abstract class ScheduledTask implements Reconfigurable {

    private static final Logger logger = LogManager.getFormatterLogger();
    private static final String JOB_ACTION = "JOB_ACTION";

    private final String name;
    private final JobKey jobKey;
    private final JobDetail jobDetail;
    private final TriggerKey triggerKey;
    private final Scheduler scheduler;

    /**
     * Period, enabled and startNow are read only inside reconfigure, so changes to them take
     * effect at its next call.
     */
    private String period;
    private boolean enabled = true;
    private boolean startNow = false;

    public ScheduledTask(Scheduler scheduler) {
        this.name = getClass().getSimpleName();
        // Job and trigger keys come from the simple class name, so each subclass name maps to a
        // single job and trigger in the scheduler.
        this.jobKey = new JobKey(name + "_job");
        this.jobDetail = JobBuilder.newJob(JobDelegate.class)
                .withIdentity(jobKey)
                .build();
        this.triggerKey = new TriggerKey(name + "_trigger");
        this.scheduler = scheduler;
    }

    public abstract void execute(JobExecutionContext context);

    @Override
    @PostConstruct
    public final void reconfigure() {
        try {
            // Deleting the job first, which in Quartz also removes its triggers, lets reconfigure
            // run any number of times; when the task is disabled it simply stays unscheduled.
            scheduler.deleteJob(jobKey);

            JobDataMap jobData = jobDetail.getJobDataMap();
            // Clearing removes data left from a previous run before the subclass hook and the job
            // action are put back.
            jobData.clear();
            reconfigure(jobData);
            setJobAction(this, jobData);

            if (enabled) {
                Trigger trigger = buildTrigger();

                scheduler.scheduleJob(jobDetail, trigger);
                // Only a cron schedule gets this extra immediate firing; a seconds-based schedule
                // is left to its own start.
                if (startNow && trigger instanceof CronTrigger)
                    scheduler.triggerJob(jobKey);

                logger.info("Task \"%s\" scheduled: %s", name, trigger.getDescription());
            }
        } catch (SchedulerException | RuntimeException e) {
            logger.error("Failed to reconfigure scheduled task: " + name, e);
            try {
                onReconfigureFailed();
            } catch (Exception ex) {
                logger.error("Error when processing reconfiguration failure for scheduled task: " + name, ex);
            }
        }
    }

    protected void reconfigure(JobDataMap jobData) { }

    protected void onReconfigureFailed() { }

    public final void setPeriod(String period) {
        this.period = Objects.requireNonNull(period, "period");
    }

    public final void setStartNow(boolean startNow) {
        this.startNow = startNow;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @NotNull
    private Trigger buildTrigger() {
        String description;
        ScheduleBuilder<?> scheduleBuilder;
        // A digits-only value is read as seconds, so "30" gives a schedule repeating every 30
        // seconds forever; anything else must be a valid Quartz cron expression.
        if (period.matches("^\\d+$")) {
            int seconds = Integer.parseInt(period);
            scheduleBuilder = SimpleScheduleBuilder.repeatSecondlyForever(seconds);
            description = "every " + seconds + " seconds";
        } else if (CronExpression.isValidExpression(period)) {
            scheduleBuilder = CronScheduleBuilder.cronSchedule(period);
            description = "by cron expression \"" + period + "\"";
        } else {
            throw new IllegalArgumentException("Failed to determine job schedule by expression \"" + period + "\": " +
                    "value is neither a duration in seconds nor a cron expression");
        }

        TriggerBuilder<?> builder = TriggerBuilder.newTrigger()
                .withIdentity(triggerKey)
                .forJob(jobKey)
                .withSchedule(scheduleBuilder)
                .withDescription(description);

        if (startNow && scheduleBuilder instanceof CronScheduleBuilder)
            builder.startNow();

        return builder.build();
    }

    private static <T extends ScheduledTask> void setJobAction(T task, JobDataMap dataMap) {
        dataMap.put(JOB_ACTION, (Consumer<JobExecutionContext>) task::execute);
    }

    @NotNull
    private static Consumer<JobExecutionContext> getJobAction(JobDataMap dataMap) {
        return (Consumer<JobExecutionContext>) dataMap.remove(JOB_ACTION);
    }

    public static final class JobDelegate implements Job {

        @Override
        public void execute(JobExecutionContext context) {
            JobDataMap dataMap = context.getJobDetail().getJobDataMap();
            Consumer<JobExecutionContext> action = getJobAction(dataMap);
            action.accept(context);
        }
    }
}
