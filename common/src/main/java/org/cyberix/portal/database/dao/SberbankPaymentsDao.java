package org.cyberix.portal.database.dao;

import java.time.Duration;
import java.util.List;

import org.cyberix.portal.core.Portal;
import org.jetbrains.annotations.NotNull;

/**
 * Платежи через Сбербанк: registered unpaid, then confirmed when the bank reports them paid.
 */
public interface SberbankPaymentsDao {

    void createPayment(String orderNumber, String orderId, String phone, Portal portal, String tariff, float amount);

    boolean paymentExists(String orderId);

    /**
     * Whether the order is one of this phone's and is not paid yet.
     */
    boolean unpaidPaymentExists(String orderId, String phone);

    void confirmPayment(String orderId);

    /**
     * Removes the unpaid payments older than the given age; returns their order ids.
     */
    @NotNull
    List<String> removeUnpaid(Duration age);
}
