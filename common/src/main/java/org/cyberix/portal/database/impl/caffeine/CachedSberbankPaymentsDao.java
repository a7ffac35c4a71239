/*
 * Passes every payment call unchanged to the wrapped SberbankPaymentsDao and keeps no cache, so
 * results always come from the backend; unlike the other wrappers it does not implement CachedDao
 * and has nothing to invalidate.
 */
package org.cyberix.portal.database.impl.caffeine;

import java.time.Duration;
import java.util.List;

import org.cyberix.portal.core.Portal;
import org.cyberix.portal.database.dao.SberbankPaymentsDao;
import org.jetbrains.annotations.NotNull;

/**
 * Payments change with every step of a payment, so they are always read from the backend.
 */
public class CachedSberbankPaymentsDao implements SberbankPaymentsDao {

    /**
     * The only state; every method delegates to it.
     */
    private final SberbankPaymentsDao backend;

    CachedSberbankPaymentsDao(SberbankPaymentsDao backend, CacheRegistry registry) {
        this.backend = backend;
    }

    @Override
    public void createPayment(String orderNumber, String orderId, String phone, Portal portal, String tariff, float amount) {
        // Written straight through; there is no cached payment state to update or drop.
        backend.createPayment(orderNumber, orderId, phone, portal, tariff, amount);
    }

    @Override
    public boolean paymentExists(String orderId) {
        return backend.paymentExists(orderId);
    }

    @Override
    public boolean unpaidPaymentExists(String orderId, String phone) {
        return backend.unpaidPaymentExists(orderId, phone);
    }

    @Override
    public void confirmPayment(String orderId) {
        backend.confirmPayment(orderId);
    }

    @Override
    @NotNull
    public List<String> removeUnpaid(Duration age) {
        return backend.removeUnpaid(age);
    }
}
