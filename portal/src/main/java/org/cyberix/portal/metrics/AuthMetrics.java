/*
 * Counts authentication, authorization and registration events as Micrometer counters. The
 * constructor registers every counter up front: one "started" and one "success" counter per
 * VerificationWay constant, each tagged with the constant's name, plus two authorization counters
 * and one untagged registration counter. The increment methods only look up and bump these
 * prebuilt counters, so no meter is created after construction. The maps are written only in the
 * constructor and then only read.
 */
package org.cyberix.portal.metrics;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.cyberix.portal.object.VerificationWay;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AuthMetrics {

    /**
     * Holds one counter for each VerificationWay constant, filled in the constructor, so a lookup
     * with any non-null constant finds a counter.
     */
    private final Map<VerificationWay, Counter> authenticationsStartedMetrics;
    private final Map<VerificationWay, Counter> authenticationsSuccessMetrics;
    private final Counter authorizationsSuccess;
    private final Counter authorizationsFailed;
    private final Counter startRegistration;

    private static final String AUTHENTICATION_STARTED = "portal_authentication_started";
    private static final String AUTHENTICATION_STARTED_HELP = "User authentication process started, by verification way";
    private static final String AUTHENTICATION_SUCCESS = "portal_authentication_success";
    private static final String AUTHENTICATION_SUCCESS_HELP = "User successfully authenticated, by verification way";
    private static final String AUTHORIZATION_COMPLETED = "portal_authorization_completed";
    private static final String AUTHORIZATION_COMPLETED_HELP = "User authorized, by result status";
    private static final String REGISTRATION_PROCESS = "portal_registration_process";
    private static final String REGISTRATION_PROCESS_HELP = "User registration process started";

    private static final String WAY_TAG = "verification_way";
    private static final String STATUS_TAG = "status";

    @Autowired
    public AuthMetrics(MeterRegistry meterRegistry) {
        authenticationsStartedMetrics = new ConcurrentHashMap<>();
        authenticationsSuccessMetrics = new ConcurrentHashMap<>();
        // Each constant gives two time series, e.g. a constant SMS would give
        // portal_authentication_started{verification_way="SMS"} and the matching success series.
        for (var value : VerificationWay.values()) {
            authenticationsStartedMetrics.put(value, Counter.builder(AUTHENTICATION_STARTED)
                    .description(AUTHENTICATION_STARTED_HELP)
                    .tag(WAY_TAG, value.name())
                    .register(meterRegistry));
            authenticationsSuccessMetrics.put(value, Counter.builder(AUTHENTICATION_SUCCESS)
                    .description(AUTHENTICATION_SUCCESS_HELP)
                    .tag(WAY_TAG, value.name())
                    .register(meterRegistry));
        }

        // Both authorization counters share the name portal_authorization_completed and differ
        // only in the status tag value ("success" or "failed"), so they appear as two series of
        // one metric.
        authorizationsSuccess = Counter.builder(AUTHORIZATION_COMPLETED).description(AUTHORIZATION_COMPLETED_HELP)
                .tag(STATUS_TAG, Status.success.name())
                .register(meterRegistry);
        authorizationsFailed = Counter.builder(AUTHORIZATION_COMPLETED).description(AUTHORIZATION_COMPLETED_HELP)
                .tag(STATUS_TAG, Status.failed.name())
                .register(meterRegistry);
        startRegistration = Counter.builder(REGISTRATION_PROCESS).description(REGISTRATION_PROCESS_HELP)
                .register(meterRegistry);
    }

    /**
     * A null argument makes ConcurrentHashMap.get throw NullPointerException instead of counting.
     */
    public void incrementStartedAuthentications(VerificationWay verificationWay) {
        authenticationsStartedMetrics.get(verificationWay).increment();
    }

    public void incrementSuccessAuthentications(VerificationWay verificationWay) {
        authenticationsSuccessMetrics.get(verificationWay).increment();
    }

    public void incrementSuccessAuthorizations() {
        authorizationsSuccess.increment();
    }

    public void incrementFailedAuthorizations() {
        authorizationsFailed.increment();
    }

    public void incrementStartRegistration() {
        startRegistration.increment();
    }

    private enum Status {
        start, success, failed;
    }

}
