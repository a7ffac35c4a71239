/*
 * Runs each test once per database that TestDatabase#databases supplies, on tables wiped before
 * every run. One test checks that only unconfirmed payments older than a given age are removed,
 * ageing the rows with a direct SQL update. The other walks a promo banner binding through
 * carousel creation, index changes, ageing and carousel removal.
 */
package org.cyberix.portal.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;
import java.time.Duration;
import java.util.Collections;

import org.cyberix.portal.core.AccessScope;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.core.PromoBannerBinding;
import org.cyberix.portal.core.resource.LinkKey;
import org.cyberix.portal.core.resource.LinkName;
import org.cyberix.portal.core.schedule.WeekSchedule;
import org.cyberix.portal.database.dao.PromoBannerBindingsDao;
import org.cyberix.portal.database.dao.SberbankPaymentsDao;
import org.cyberix.portal.database.exceptions.EntityNotFoundException;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Sberbank payments and promo banner bindings of users, through the jOOQ and the cached database.
 */
class PaymentsAndBindingsDaoTest {

    /**
     * Client MAC address used as the owner of every binding in these tests.
     */
    private static final String MAC = "00:11:22:33:44:55";

    @BeforeEach
    void clean() throws SQLException {
        // Wipes the tables so that each parameterised run starts empty and sees no rows from the
        // previous database's run.
        TestDatabase.clean();
    }

    @ParameterizedTest
    @MethodSource("org.cyberix.portal.database.TestDatabase#databases")
    void unpaidPaymentsExpire(PortalDatabase database) throws SQLException {
        Portal portal = database.getPortals().createEmpty("guest", AccessScope.ROOT);
        SberbankPaymentsDao payments = database.getSberbankPayments();
        payments.createPayment("n1", "order-1", "79001234567", portal, "day", 10.5f);
        payments.createPayment("n2", "order-2", "79001234567", portal, "day", 10.5f);
        payments.confirmPayment("order-2");
        assertTrue(payments.paymentExists("order-1"));
        assertFalse(payments.paymentExists("order-3"));

        // Both payments were just created, so none is older than a day and nothing is removed.
        assertEquals(Collections.emptyList(), payments.removeUnpaid(Duration.ofDays(1)));
        // Moves every payment two days into the past so that the one-day limit is passed.
        TestDatabase.execute("UPDATE payments_sberbank SET date = date - INTERVAL 2 DAY");
        // Only the unconfirmed order-1 is removed, and its order id is returned. The confirmed
        // order-2 stays.
        assertEquals(Collections.singletonList("order-1"), payments.removeUnpaid(Duration.ofDays(1)));
        assertTrue(payments.paymentExists("order-2"));
    }

    @ParameterizedTest
    @MethodSource("org.cyberix.portal.database.TestDatabase#databases")
    void bindingsRotateWithinTheirCarousel(PortalDatabase database) throws SQLException {
        Portal portal = database.getPortals().createEmpty("guest", AccessScope.ROOT);
        // The week schedule is empty; only its id is needed to key a second carousel.
        int schedule = database.getSchedules().create(portal.getId(), "nights",
                WeekSchedule.fromJson(new JSONObject())).getId();
        LinkKey key = new LinkKey(portal.getId(), LinkName.PROMO_START_IMAGE, PortalLanguage.ENGLISH);
        PromoBannerBindingsDao bindings = database.getPromoBannerBindings();
        // A binding needs an existing carousel for its key, so this fails before any carousel is
        // created.
        assertThrows(EntityNotFoundException.class, () -> bindings.createBinding(MAC, key, null));

        bindings.createCarousel(key, null);
        // The same link key gets two carousels, one without a schedule and one with it.
        bindings.createCarousel(key, schedule);
        assertTrue(bindings.isCarouselExists(key, schedule));
        assertNull(bindings.getBinding(MAC, key, null));
        PromoBannerBinding binding = bindings.createBinding(MAC, key, null);
        // A new binding starts at index 0, and the two increments below raise it to 2.
        assertEquals(0, binding.getNextIndex());
        bindings.incrementIndex(MAC, binding.getCarouselId());
        bindings.incrementIndex(MAC, binding.getCarouselId());
        assertEquals(2, bindings.getBinding(MAC, key, null).getNextIndex());
        // The binding belongs to the unscheduled carousel, so the scheduled one has none for this
        // MAC.
        assertNull(bindings.getBinding(MAC, key, schedule));
        bindings.resetIndex(MAC, binding.getCarouselId());
        assertEquals(0, bindings.getBinding(MAC, key, null).getNextIndex());

        // Nothing is a day old yet. After the updated column is moved back two days, the one
        // binding is removed and counted.
        assertEquals(0, bindings.removeBindingsOlderThan(Duration.ofDays(1)));
        TestDatabase.execute("UPDATE promo_banner_bindings SET updated = updated - INTERVAL 2 DAY");
        assertEquals(1, bindings.removeBindingsOlderThan(Duration.ofDays(1)));
        // Removing the unscheduled carousel leaves the scheduled one of the same key in place.
        bindings.removeCarousel(key, null);
        assertFalse(bindings.isCarouselExists(key, null));
        assertTrue(bindings.isCarouselExists(key, schedule));
    }
}
