/*
 * Wraps another PapayaService and counts outcomes with Micrometer. SMS code checks are counted per
 * response value, and MobileID authentication posts are counted per true or false result.
 * Successful authenticate calls are reported to AuthMetrics. bindTo must run before checkSmsStatus
 * or postMobileIdAuthentication, because it fills the two counter maps those methods read. The
 * remaining methods pass straight through to the delegate and record nothing.
 */
package org.cyberix.portal.service;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.binder.MeterBinder;

import java.util.HashMap;
import java.util.Map;

import org.cyberix.portal.metrics.AuthMetrics;
import org.cyberix.portal.object.VerificationWay;
import org.cyberix.portal.object.papaya.MobileIDRegistrationDevice;
import org.cyberix.softwlc.papaya.client.model.SmsCodeCheckResponse;

public class MeteredPapayaService implements PapayaService, MeterBinder {
    /**
     * Filled by bindSmsCodeCheckMetrics with one counter for each of the four response constants
     * registered there; checkSmsStatus looks up the counter for whatever response the delegate
     * returns.
     */
    private final Map<SmsCodeCheckResponse, Counter> smsCodeCheckMetrics = new HashMap<>();
    /**
     * Keyed by the strings "true" and "false", so postMobileIdAuthentication can look up its
     * counter with String.valueOf of its boolean result.
     */
    private final Map<String, Counter> mobileIdAuthRequestMetrics = new HashMap<>();

    private final PapayaService delegate;

    private final AuthMetrics metrics;

    public MeteredPapayaService(PapayaService delegate, AuthMetrics metrics) {
        this.delegate = delegate;
        this.metrics = metrics;
    }

    @Override
    public void bindTo(MeterRegistry registry) {
        this.bindMobileIdAuthRequestMetrics(registry);
        this.bindSmsCodeCheckMetrics(registry);
    }

    /**
     * All four counters share one meter name and differ only in the status tag, which is the enum
     * constant's name, for example limit_reached; Micrometer keeps each name and tag combination
     * as a separate series.
     */
    private void bindSmsCodeCheckMetrics(MeterRegistry registry) {
        Counter correct = Counter.builder("papaya_service_sms_response")
                .description("Counter of the successful SMS codes entered by portal users.")
                .tag("status", SmsCodeCheckResponse.correct.name())
                .register(registry);
        Counter incorrect = Counter.builder("papaya_service_sms_response")
                .description("Counter of the unsuccessful SMS codes entered by a portal users.")
                .tag("status", SmsCodeCheckResponse.incorrect.name())
                .register(registry);
        Counter limitReached = Counter.builder("papaya_service_sms_response")
                .description("Counter of the limit reached answers from MobileID SMS Service.")
                .tag("status", SmsCodeCheckResponse.limit_reached.name())
                .register(registry);
        Counter failed = Counter.builder("papaya_service_sms_response")
                .description("Counter of the failed answers from MobileID SMS Service.")
                .tag("status", SmsCodeCheckResponse.failed.name())
                .register(registry);

        smsCodeCheckMetrics.put(SmsCodeCheckResponse.correct, correct);
        smsCodeCheckMetrics.put(SmsCodeCheckResponse.incorrect, incorrect);
        smsCodeCheckMetrics.put(SmsCodeCheckResponse.failed, failed);
        smsCodeCheckMetrics.put(SmsCodeCheckResponse.limit_reached, limitReached);
    }

    /**
     * The map keys are Boolean.toString values, so a true result selects the counter tagged
     * success and false selects the one tagged failure.
     */
    private void bindMobileIdAuthRequestMetrics(MeterRegistry registry) {
        Counter success = Counter.builder("papaya_service_auth_request")
                .description("Counter of the successful MobileID auth requests")
                .tag("status", "success")
                .register(registry);
        Counter failure = Counter.builder("papaya_service_auth_request")
                .description("Counter of the failed MobileID auth request")
                .tag("status", "failure")
                .register(registry);

        mobileIdAuthRequestMetrics.put(Boolean.TRUE.toString(), success);
        mobileIdAuthRequestMetrics.put(Boolean.FALSE.toString(), failure);
    }

    /**
     * Counting happens after the delegate returns, so if the delegate throws, no counter moves and
     * the exception propagates unchanged.
     */
    @Override
    public SmsCodeCheckResponse checkSmsStatus(String authReqId, String code) {
        SmsCodeCheckResponse response = delegate.checkSmsStatus(authReqId, code);
        smsCodeCheckMetrics.get(response).increment();
        return response;
    }

    /**
     * For example, a false result gives String.valueOf(false) = "false", which increments the
     * failure counter; the boolean itself is returned unchanged.
     */
    @Override
    public boolean postMobileIdAuthentication(MobileIDRegistrationDevice device) {
        boolean status = delegate.postMobileIdAuthentication(device);
        mobileIdAuthRequestMetrics.get(
                String.valueOf(status)
        ).increment();
        return status;
    }

    /**
     * The MAC-based post passes straight through, so it shows up in neither auth request counter.
     */
    @Override
    public boolean postMobileIdAuthenticationByMac(String mac) {
        return delegate.postMobileIdAuthenticationByMac(mac);
    }

    @Override
    public boolean isServiceEnabled() {
        return delegate.isServiceEnabled();
    }

    /**
     * Only a true result is reported, under VerificationWay.MOBILE_ID; a false result records
     * nothing.
     */
    @Override
    public boolean authenticate(String authReqId) {
        boolean authenticated = delegate.authenticate(authReqId);
        if (authenticated) metrics.incrementSuccessAuthentications(VerificationWay.MOBILE_ID);
        return authenticated;
    }

    @Override
    public boolean authenticateByMac(String userMac) {
        return delegate.authenticateByMac(userMac);
    }

    @Override
    public void authenticationFail(AuthenticationStatus status, String authReqId) {
        delegate.authenticationFail(status, authReqId);
    }

    @Override
    public void requireSmsCodeFromUser(String authReqId) {
        delegate.requireSmsCodeFromUser(authReqId);
    }

    @Override
    public AuthenticationStatus getAuthenticationStatusByMac(String mac) {
        return delegate.getAuthenticationStatusByMac(mac);
    }
}
