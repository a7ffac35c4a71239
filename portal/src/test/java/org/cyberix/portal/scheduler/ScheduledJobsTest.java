/*
 * Runs the portal's Quartz jobs and checks what they change in the database and the alerts they
 * raise. A test SNMP receiver on a free local port queues every trap it gets, and SMS and e-mail
 * deliveries are read back through sentTo. Before each test, the ALERT settings point at that
 * receiver, a phone and an address, and the SNMP pools are re-read; after each test the
 * destinations are cleared. Jobs fired with triggerJob run on the scheduler's threads, so results
 * are polled with await, and trap texts are looked up with trapText by OID.
 */
package org.cyberix.portal.scheduler;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.Instant;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.sql.DataSource;

import org.cyberix.portal.PortalTest;
import org.cyberix.portal.app.alert.AlertMessageService;
import org.cyberix.portal.app.alert.AlertSnmpService;
import org.cyberix.portal.app.alert.snmp.SnmpPoolSet;
import org.cyberix.portal.app.storage.VendorRegistry;
import org.cyberix.portal.core.AccessScope;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.modules.AlertProperties;
import org.cyberix.portal.core.property.values.AlertDestination;
import org.cyberix.portal.core.resource.LinkKey;
import org.cyberix.portal.core.resource.LinkName;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.scheduler.job.PaymentsCleaner;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The portal's scheduled jobs as its scheduler runs them, and the alerts they raise: SNMP traps,
 * received here by an SNMP trap receiver of the test, and SMS and e-mail through the notification
 * gateway stand-in.
 */
class ScheduledJobsTest extends PortalTest {

    /**
     * The trap variables that carry alert text, one for configuration alerts and one for payment
     * alerts; trapText looks a trap up by one of them.
     */
    private static final OID ALERT_TEXT_OF_CONFIG = new OID("1.3.6.1.4.1.35265.2.2.1.5.2.1");
    private static final OID ALERT_TEXT_OF_PAYMENTS = new OID("1.3.6.1.4.1.35265.2.2.1.4.2.1");

    private static Snmp receiver;
    private static int receiverPort;
    /**
     * The receiver and its queue are static and shared by all tests, so traps from earlier tests
     * can still be queued. trapText skips any trap without the OID it wants.
     */
    private static final BlockingQueue<PDU> traps = new LinkedBlockingQueue<>();

    @Autowired
    private PortalDatabase database;

    @Autowired
    private Scheduler scheduler;

    @Autowired
    private DataSource dataSource;

    @Autowired
    private SnmpPoolSet snmpPoolSet;

    @Autowired
    private AlertMessageService alertMessageService;

    @Autowired
    private AlertSnmpService alertSnmpService;

    @Autowired
    private VendorRegistry vendorRegistry;

    @BeforeAll
    static void startTrapReceiver() throws Exception {
        // Port 0 lets the system choose a free port, and that port is read only after listen, once
        // the socket is bound.
        DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/0"));
        receiver = new Snmp(transport);
        receiver.addCommandResponder(new CommandResponder() {
            @Override
            public <A extends Address> void processPdu(CommandResponderEvent<A> event) {
                traps.add(event.getPDU());
            }
        });
        receiver.listen();
        receiverPort = transport.getListenAddress().getPort();
    }

    @AfterAll
    static void stopTrapReceiver() throws Exception {
        receiver.close();
    }

    /**
     * As an operator sets the alerts in the admin (the SNMP pools are read at start, so they are
     * read again here).
     */
    @BeforeEach
    void alertTheOperators() throws Exception {
        setAlerts(List.of(new AlertDestination.Snmp("127.0.0.1", receiverPort, "public", AlertDestination.PduType.TRAP, 0, 5),
                new AlertDestination.Sms("+79000000013"), new AlertDestination.Email("alerts-13@example.com")), true);
        // The SNMP pools are built from the settings only when read, so they are read again to
        // pick up the destination written just above.
        snmpPoolSet.init();
    }

    @AfterEach
    void stopAlerts() {
        setAlerts(List.of(), false);
        snmpPoolSet.destroyPool("0");
    }

    @Test
    void paymentsCleanerRemovesOldUnpaidPayments() throws Exception {
        Portal portal = database.getPortals().findByName("default");
        database.getSberbankPayments().createPayment("13-old", "order-13-old", "79000000013", portal, "premium-1d", 100);
        database.getSberbankPayments().createPayment("13-new", "order-13-new", "79000000013", portal, "premium-1d", 100);
        // The UPDATE matches createPayment's first argument (the order_number column), while
        // paymentExists takes the second argument. Only the old row is moved two days back; the
        // new row must survive the cleaning.
        update("UPDATE payments_sberbank SET date = NOW() - INTERVAL 2 DAY WHERE order_number = ?", "13-old");

        // triggerJob returns before the job runs, so the deletion is awaited rather than checked
        // at once.
        scheduler.triggerJob(new JobKey("PaymentsCleaner_job"));

        await(() -> !database.getSberbankPayments().paymentExists("order-13-old"));
        assertThat(database.getSberbankPayments().paymentExists("order-13-new")).isTrue();
    }

    @Test
    void paymentsCleanerThatCannotBeScheduledAlertsTheOperators() throws Exception {
        Properties quartz = new Properties();
        quartz.setProperty(StdSchedulerFactory.PROP_SCHED_INSTANCE_NAME, "Stopped");
        quartz.setProperty("org.quartz.threadPool.threadCount", "1");
        // This is a separate scheduler, shut down before use, so PaymentsCleaner.reconfigure
        // cannot schedule its job on it and has to raise the alert.
        Scheduler stopped = new StdSchedulerFactory(quartz).getScheduler();
        stopped.shutdown();
        // Taken before the alert, so that only SMS and e-mail sent from this moment on count.
        Instant start = Instant.now();

        new PaymentsCleaner("60", database, alertMessageService, alertSnmpService, stopped).reconfigure();

        assertThat(trapText(ALERT_TEXT_OF_PAYMENTS)).isNotEmpty();
        await(() -> sentSince(start, "+79000000013") && sentSince(start, "alerts-13@example.com"));
    }

    @Test
    void tariffCheckerReportsPortalsWithoutTariffs() throws Exception {
        // The finally block deletes the empty portal even when the check fails, so no later test
        // sees it.
        Portal bare = database.getPortals().createEmpty("without-tariffs-13", AccessScope.ROOT);
        try {
            scheduler.triggerJob(new JobKey("PortalTariffChecker_job"));

            // The trap must name the portal without tariffs and must not list the default portal.
            assertThat(trapText(ALERT_TEXT_OF_CONFIG)).contains("without-tariffs-13").doesNotContain("[default");
        } finally {
            database.getPortals().delete(bare.getId());
        }
    }

    @Test
    void promoBindingsCleanerRemovesOldBindings() throws Exception {
        int portalId = database.getPortals().findByName("default").getId();
        LinkKey promo = new LinkKey(portalId, LinkName.PROMO_START_IMAGE, PortalLanguage.ENGLISH);
        database.getPromoBannerBindings().createCarousel(promo, null);
        try {
            database.getPromoBannerBindings().createBinding("a8:5b:78:00:00:13", promo, null);
            // The binding is made 60 days old so that the cleaner removes it. The carousel is
            // removed in finally either way.
            update("UPDATE promo_banner_bindings SET updated = NOW() - INTERVAL 60 DAY WHERE mac = ?", "a8:5b:78:00:00:13");

            scheduler.triggerJob(new JobKey("PromoBannerBindingsCleaner_job"));

            await(() -> database.getPromoBannerBindings().getBinding("a8:5b:78:00:00:13", promo, null) == null);
        } finally {
            database.getPromoBannerBindings().removeCarousel(promo, null);
        }
    }

    @Test
    void vendorRegistryKnowsTheMakersOfDevices() throws Exception {
        // Read at start from /usr/share/oui-base/oui-small.txt (README: the portal's machine)
        await(() -> vendorRegistry.getManufacturer("a8:5b:78:11:22:33") != null);
        assertThat(vendorRegistry.getManufacturer("a8:5b:78:11:22:33")).isEqualTo("Apple");
    }

    /**
     * Rewrites only the ALERT module's destinations and its SMS and e-mail switches, keeping its
     * other values.
     */
    private void setAlerts(List<AlertDestination> destinations, boolean sendMessages) {
        PropertiesDao properties = database.getProperties();
        properties.setProperties(properties.getProperties(Module.ALERT).toMutable()
                .set(AlertProperties.DESTINATIONS, destinations)
                .set(AlertProperties.SEND_SMS, sendMessages)
                .set(AlertProperties.SEND_EMAIL, sendMessages), null);
    }

    private void update(String sql, String key) throws SQLException {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, key);
            // Exactly one row must change, so a wrong key fails the test here instead of leaving
            // the job nothing to do.
            assertThat(statement.executeUpdate()).isEqualTo(1);
        }
    }

    /**
     * The text of the next trap that has one under the OID.
     */
    private static String trapText(OID textOid) throws InterruptedException {
        // Waits up to 10 seconds for each next trap, and stops only when a wait gets nothing. For
        // example, two traps without the OID followed by silence means about 10 more seconds, then
        // the AssertionError.
        for (PDU trap = traps.poll(10, TimeUnit.SECONDS); trap != null; trap = traps.poll(10, TimeUnit.SECONDS)) {
            if (trap.getVariable(textOid) != null) {
                return trap.getVariable(textOid).toString();
            }
        }
        throw new AssertionError("No SNMP trap with " + textOid);
    }

    private static boolean sentSince(Instant start, String to) {
        try {
            // A delivery counts when its time is at or after start; a delivery exactly at start
            // passes, because only isBefore is ruled out.
            return sentTo(to).stream().anyMatch(line -> !Instant.parse(line.getString("time")).isBefore(start));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Checks up to 100 times, 100 ms apart (about 10 seconds), then asserts once more so that a
     * timeout fails the test.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertThat(condition.getAsBoolean()).isTrue();
    }
}
