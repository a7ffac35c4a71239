/*
 * Checks that starting the shared test context leaves the Quartz scheduler running with the
 * portal's jobs registered.
 */
package org.cyberix.portal;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.matchers.GroupMatcher;
import org.springframework.beans.factory.annotation.Autowired;

class PortalStartTest extends PortalTest {

    @Autowired
    private Scheduler scheduler;

    @Test
    void startRunsTheSchedulerWithThePortalJobs() throws SchedulerException {
        assertThat(scheduler.isStarted()).isTrue();
        // The job names from every group must match these three exactly, so a missing job or an
        // extra one fails the test.
        assertThat(scheduler.getJobKeys(GroupMatcher.anyJobGroup())).extracting(JobKey::getName)
                .containsExactlyInAnyOrder("PaymentsCleaner_job", "PortalTariffChecker_job", "PromoBannerBindingsCleaner_job");
    }
}
