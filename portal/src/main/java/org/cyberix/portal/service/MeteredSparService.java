/*
 * Decorates a SparService with Micrometer counters that count account-check results by app status.
 * Calls pass straight to the delegate. After checkUserAccountExists returns, the counter
 * registered for the response's status, if there is one, is incremented. Counters exist only after
 * bindTo has run with a registry.
 */
package org.cyberix.portal.service;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.binder.MeterBinder;

import java.util.HashMap;
import java.util.Map;

import org.cyberix.portal.objectpool.spar.client.SparAccountStatusResponse;
import org.cyberix.portal.objectpool.spar.client.SparAppStatus;
import org.cyberix.portal.objectpool.spar.error.SparException;

public class MeteredSparService implements SparService, MeterBinder {

    /**
     * Filled only by bindTo, with entries for AUTHORIZED and UNKNOWN. Any other status has no
     * entry and is not counted.
     */
    private final Map<SparAppStatus, Counter> metrics;
    private final SparService delegate;

    public MeteredSparService(SparService delegate) {
        this.metrics = new HashMap<>();
        this.delegate = delegate;
    }

    @Override
    public SparAccountStatusResponse checkUserAccountExists(String phone) throws SparException {
        SparAccountStatusResponse smartAccountStatusResponse = delegate.checkUserAccountExists(phone);
        // A delegate exception skips counting entirely, and before bindTo the map is empty, so
        // nothing is counted.
        Counter counter = metrics.get(smartAccountStatusResponse.getSparAppStatus());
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
        Counter authorized = Counter.builder("spar_service_response")
                .description("Counter of user that authorized in SPAR application with http status 200 OK")
                .tag("status", SparAppStatus.AUTHORIZED.name())
                .register(registry);

        Counter unknown = Counter.builder("spar_service_response")
                .description("Counter of user that authorized in SPAR application with http status 200 OK")
                .tag("status", SparAppStatus.UNKNOWN.name())
                .register(registry);

        metrics.put(SparAppStatus.AUTHORIZED, authorized);
        metrics.put(SparAppStatus.UNKNOWN, unknown);
    }
}
