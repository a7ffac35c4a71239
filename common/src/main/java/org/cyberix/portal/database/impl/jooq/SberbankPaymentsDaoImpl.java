/*
 * Records phone payments in the payments table through jOOQ. createPayment adds an unpaid row,
 * confirmPayment marks every row with an order id as paid, and the two exists checks let callers
 * test an order id before acting. removeUnpaid later deletes old unpaid rows and returns their
 * order ids, selecting and deleting them in one transaction.
 */
package org.cyberix.portal.database.impl.jooq;

import java.time.Duration;
import java.util.List;

import org.cyberix.portal.core.Portal;
import org.cyberix.portal.database.dao.SberbankPaymentsDao;
import org.cyberix.portal.database.impl.jooq.generated.tables.PaymentsSberbank;
import org.cyberix.portal.database.impl.jooq.generated.tables.records.PaymentsSberbankRecord;
import org.jetbrains.annotations.NotNull;
import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.DatePart;
import org.jooq.impl.DSL;

/**
 * Data access for Sberbank payments; the status is 0 while a payment is unpaid and 1 once paid.
 */
public class SberbankPaymentsDaoImpl implements SberbankPaymentsDao {

    private static final PaymentsSberbank PAYMENTS = PaymentsSberbank.PAYMENTS_SBERBANK;

    /**
     * Stored in the status column. The exists checks and removeUnpaid compare against it.
     */
    private static final byte UNPAID = 0;
    private static final byte PAID = 1;

    private final DSLContext context;

    public SberbankPaymentsDaoImpl(DSLContext context) {
        this.context = context;
    }

    /**
     * A repeated order number breaks its unique key, so the insert fails. The portal is stored by
     * name and the date column is not set here.
     */
    @Override
    public void createPayment(String orderNumber, String orderId, String phone, Portal portal, String tariff, float amount) {
        context
                .insertInto(PAYMENTS)
                .set(new PaymentsSberbankRecord()
                        .setOrderNumber(orderNumber)
                        .setOrderId(orderId)
                        .setPhone(phone)
                        .setPortal(portal.getName())
                        .setTariff(tariff)
                        .setAmount(amount)
                        .setStatus(UNPAID))
                .execute();
    }

    @Override
    public boolean paymentExists(String orderId) {
        return context.fetchExists(PAYMENTS, PAYMENTS.ORDER_ID.eq(orderId));
    }

    @Override
    public boolean unpaidPaymentExists(String orderId, String phone) {
        // True only for a row that has both the order id and the phone and is still unpaid; a paid
        // row or a different phone gives false.
        return context.fetchExists(PAYMENTS, PAYMENTS.ORDER_ID.eq(orderId).and(PAYMENTS.PHONE.eq(phone))
                .and(PAYMENTS.STATUS.eq(UNPAID)));
    }

    @Override
    public void confirmPayment(String orderId) {
        // Updates every row with the order id. An unknown id changes nothing and is not reported,
        // and a paid row stays paid.
        context
                .update(PAYMENTS)
                .set(PAYMENTS.STATUS, PAID)
                .where(PAYMENTS.ORDER_ID.eq(orderId))
                .execute();
    }

    @Override
    @NotNull
    public List<String> removeUnpaid(Duration age) {
        // The age is measured by the database clock, which wrote the payment dates.
        Condition condition = PAYMENTS.STATUS.eq(UNPAID)
                .and(PAYMENTS.DATE.lt(DSL.timestampSub(DSL.currentTimestamp(), age.getSeconds(), DatePart.SECOND)));
        // The rows are locked by FOR UPDATE before the delete, so a concurrent update of the same
        // rows waits until this transaction ends. The ids returned are the ones read here.
        return context.transactionResult(configuration -> {
            List<String> orderIds = DSL.using(configuration)
                    .select(PAYMENTS.ORDER_ID)
                    .from(PAYMENTS)
                    .where(condition)
                    .forUpdate()
                    .fetch(PAYMENTS.ORDER_ID);
            DSL.using(configuration).deleteFrom(PAYMENTS).where(PAYMENTS.ORDER_ID.in(orderIds)).execute();
            return orderIds;
        });
    }
}
