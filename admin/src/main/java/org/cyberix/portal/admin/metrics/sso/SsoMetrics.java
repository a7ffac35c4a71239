/*
 * Records single sign-on activity in a Micrometer registry. The constructor registers four latency
 * timers and one untagged counter once. The per-status counters are looked up or created on every
 * call by building a meter with a status tag. A caller times a step by taking a sample from
 * getSample and later passing it to the matching ...Processed method, which stops it against the
 * stored timer. Meter names and descriptions come from the SsoMetricsInfo constants, so renaming a
 * constant renames the exported metric.
 */
package org.cyberix.portal.admin.metrics.sso;

import static org.cyberix.portal.admin.metrics.sso.SsoMetricsInfo.*;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;

import java.time.Duration;

import org.cyberix.portal.metrics.MetricsTags;
import org.cyberix.portal.metrics.Status;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

@Component
public class SsoMetrics {

    /**
     * Kept so that the tagged counters and new timer samples use the same registry as the meters
     * built in the constructor.
     */
    private final MeterRegistry meterRegistry;

    private final Counter ssoRedirectBackCount;
    private final Timer ssoTokenRequestProcessed;
    private final Timer ssoUserInfoRequestProcessed;
    private final Timer ssoRefreshTokenRequestProcessed;
    private final Timer ssoAuthorizationProcessed;

    @Autowired
    public SsoMetrics(MeterRegistry meterRegistry) {
        this.meterRegistry = meterRegistry;

        // A 15-minute distribution statistic expiry makes the timer's max and other distribution
        // statistics reflect roughly the last quarter hour rather than all time; all four timers
        // use the same window.
        this.ssoAuthorizationProcessed = Timer.builder(sso_authorization_processed.name())
                .description(sso_authorization_processed.getDescription())
                .distributionStatisticExpiry(Duration.ofMinutes(15))
                .register(meterRegistry);

        this.ssoTokenRequestProcessed = Timer.builder(sso_token_request_processed.name())
                .description(sso_token_request_processed.getDescription())
                .distributionStatisticExpiry(Duration.ofMinutes(15))
                .register(meterRegistry);

        this.ssoUserInfoRequestProcessed = Timer.builder(sso_user_info_request_processed.name())
                .description(sso_user_info_request_processed.getDescription())
                .distributionStatisticExpiry(Duration.ofMinutes(15))
                .register(meterRegistry);

        this.ssoRefreshTokenRequestProcessed = Timer.builder(sso_refresh_token_request_processed.name())
                .description(sso_refresh_token_request_processed.getDescription())
                .distributionStatisticExpiry(Duration.ofMinutes(15))
                .register(meterRegistry);

        // Untagged, so a single instance is registered here and reused by every increment.
        this.ssoRedirectBackCount = Counter.builder(sso_redirects_back_count.name())
                .description(sso_redirects_back_count.getDescription())
                .register(meterRegistry);
    }

    public void incrementRedirectsBackCount() {
        ssoRedirectBackCount.increment();
    }

    /**
     * Builder.register returns the counter already registered under the same name and tags, so
     * each call increments the series for that status. For example, two calls with the same Status
     * add 2 to one series instead of creating two meters.
     */
    public void incrementAuthRequests(Status status) {
        Counter.builder(sso_auth_requests_count.name())
                .description(sso_auth_requests_count.getDescription())
                .tag(MetricsTags.status.name(), status.name())
                .register(meterRegistry).increment();
    }

    public void incrementAuthResultStatus(Status status) {
        Counter.builder(sso_authorization_results_count.name())
                .description(sso_authorization_results_count.getDescription())
                .tag(MetricsTags.status.name(), status.name())
                .register(meterRegistry).increment();
    }

    /**
     * The token, user-info and refresh counters each have two overloads that share one meter name
     * and one status tag key. This overload tags with the numeric HTTP code, so 401 becomes "401".
     * The Status overload tags with the enum constant name, so both kinds of value appear as
     * series of the same metric.
     */
    public void incrementTokenRequestStatus(HttpStatus status) {
        Counter.builder(sso_token_requests_count.name())
                .description(sso_token_requests_count.getDescription())
                .tag(MetricsTags.status.name(), String.valueOf(status.value()))
                .register(meterRegistry).increment();
    }

    public void incrementTokenRequestStatus(Status status) {
        Counter.builder(sso_token_requests_count.name())
                .description(sso_token_requests_count.getDescription())
                .tag(MetricsTags.status.name(), status.name())
                .register(meterRegistry).increment();
    }

    public void incrementUserInfoRequestStatus(HttpStatus status) {
        Counter.builder(sso_user_info_requests_count.name())
                .description(sso_user_info_requests_count.getDescription())
                .tag(MetricsTags.status.name(), String.valueOf(status.value()))
                .register(meterRegistry).increment();
    }

    public void incrementUserInfoRequestStatus(Status status) {
        Counter.builder(sso_user_info_requests_count.name())
                .description(sso_user_info_requests_count.getDescription())
                .tag(MetricsTags.status.name(), status.name())
                .register(meterRegistry).increment();
    }

    public void incrementRefreshTokenRequestStatus(HttpStatus status) {
        Counter.builder(sso_refresh_tokens_requests_count.name())
                .description(sso_refresh_tokens_requests_count.getDescription())
                .tag(MetricsTags.status.name(), String.valueOf(status.value()))
                .register(meterRegistry).increment();
    }

    public void incrementRefreshTokenRequestStatus(Status status) {
        Counter.builder(sso_refresh_tokens_requests_count.name())
                .description(sso_refresh_tokens_requests_count.getDescription())
                .tag(MetricsTags.status.name(), status.name())
                .register(meterRegistry).increment();
    }

    /**
     * Records the time elapsed since the sample was started into the token timer; each stop adds
     * another recording.
     */
    public void tokenRequestProcessed(Timer.Sample time) {
        time.stop(ssoTokenRequestProcessed);
    }

    public void refreshRequestProcessed(Timer.Sample time) {
        time.stop(ssoRefreshTokenRequestProcessed);
    }

    public void userInfoRequestProcessed(Timer.Sample time) {
        time.stop(ssoUserInfoRequestProcessed);
    }

    public void authorizationProcessed(Timer.Sample time) {
        time.stop(ssoAuthorizationProcessed);
    }

    /**
     * Starts a sample on the registry's clock. Pass it to the ...Processed method for the step
     * being measured.
     */
    public Timer.Sample getSample() {
        return Timer.start(meterRegistry);
    }
}
