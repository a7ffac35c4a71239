/*
 * Decorates a SmartService with Micrometer counters that count account-check results by app
 * status. Calls pass straight to the delegate. After checkUserAccountExists returns, the counter
 * registered for the response's status, if there is one, is incremented. Counters exist only after
 * bindTo has run with a registry.
 */
package org.cyberix.portal.service;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.binder.MeterBinder;

import java.util.HashMap;
import java.util.Map;

import org.cyberix.portal.objectpool.smart.client.SmartAccountStatusResponse;
import org.cyberix.portal.objectpool.smart.client.SmartAppStatus;
import org.cyberix.portal.objectpool.smart.error.SmartException;

public class MeteredSmartService implements SmartService, MeterBinder {

    /**
     * Filled only by bindTo, with entries for AUTHORIZED and UNKNOWN. Any other status has no
     * entry and is not counted.
     */
    private final Map<SmartAppStatus, Counter> metrics;
    private final SmartService delegate;

    public MeteredSmartService(SmartService delegate) {
        this.metrics = new HashMap<>();
        this.delegate = delegate;
    }

    @Override
    public SmartAccountStatusResponse checkUserAccountExists(String phone) throws SmartException {
        SmartAccountStatusResponse smartAccountStatusResponse = delegate.checkUserAccountExists(phone);
        // A delegate exception skips counting entirely, and before bindTo the map is empty, so
        // nothing is counted.
        Counter counter = metrics.get(smartAccountStatusResponse.getSmartAppStatus());
        if (counter != null) {
            counter.increment();
        }
        return smartAccountStatusResponse;
    }

    @Override
    public boolean isServiceEnabled() {
        return delegate.isServiceEnabled();
    }

    @Override
    public void bindTo(MeterRegistry registry) {
        // Both counters share one meter name and differ only by the status tag, so they appear as
        // a single metric split by status.
        Counter authorized = Counter.builder("smart_service_response")
                .description("Counter of user that authorized in SMART application with http status 200 OK")
                .tag("status", SmartAppStatus.AUTHORIZED.name())
                .register(registry);

        Counter unknown = Counter.builder("smart_service_response")
                .description("Counter of user that authorized in SMART application with http status 200 OK")
                .tag("status", SmartAppStatus.UNKNOWN.name())
                .register(registry);

        metrics.put(SmartAppStatus.AUTHORIZED, authorized);
        metrics.put(SmartAppStatus.UNKNOWN, unknown);
    }
}
