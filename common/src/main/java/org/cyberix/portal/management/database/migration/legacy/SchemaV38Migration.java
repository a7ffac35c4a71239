/*
 * Legacy migration that moves the database from version 3704 to 3800 and then to 3801. A static
 * initializer fills one shared map from old property names to new ones, taking each new name from
 * a Property constant or from a plain literal. upgrade first applies every rename in one batched
 * UPDATE and then adds a params column to resource_links. The two steps are chained: each check
 * tests the version left by the one before, so 3704 runs both steps, 3800 runs only the column
 * change, and any other version comes back unchanged.
 */
package org.cyberix.portal.management.database.migration.legacy;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.cyberix.portal.core.property.Codecs;
import org.cyberix.portal.core.property.Property;
import org.cyberix.portal.core.property.modules.AccessListProperties;
import org.cyberix.portal.core.property.modules.AdvertProperties;
import org.cyberix.portal.core.property.modules.AlertProperties;
import org.cyberix.portal.core.property.modules.BrasProperties;
import org.cyberix.portal.core.property.modules.ConfigProperties;
import org.cyberix.portal.core.property.modules.EpcProperties;
import org.cyberix.portal.core.property.modules.EsiaProperties;
import org.cyberix.portal.core.property.modules.LangProperties;
import org.cyberix.portal.core.property.modules.MercuryProperties;
import org.cyberix.portal.core.property.modules.NbiProperties;
import org.cyberix.portal.core.property.modules.NgwProperties;
import org.cyberix.portal.core.property.modules.PcrfProperties;
import org.cyberix.portal.core.property.modules.SatsProperties;
import org.cyberix.portal.core.property.modules.VolgaProperties;
import org.cyberix.portal.core.property.modules.WifiCabProperties;

/**
 * Migration to changes made in 3.8 version
 */
// CHECKSTYLE:OFF
public class SchemaV38Migration implements MigrationLegacy {
    // CHECKSTYLE:ON
    /**
     * Database connection
     */
    private final Connection connection;

    /**
     * Property map
     */
    private static final Map<String, String> PROPERTY_MAP = new HashMap<>();

    /**
     * Base version of this migration
     */
    private static final int BASE_VERSION = 3800;

    static {
        //CHECKSTYLE:OFF
        // -------------------------------------------------------------------------------------------------------------
        // ACCESS LIST REFACTORING
        // -------------------------------------------------------------------------------------------------------------
        rename("accessList.mac", AccessListProperties.MAC_LIST_PARAMS);
        // Each rename call only stores a pair in PROPERTY_MAP; nothing touches the database until
        // updateProperties runs.
        rename("accessList.def", AccessListProperties.DEF_LIST_PARAMS);

        // -------------------------------------------------------------------------------------------------------------
        // ADVERT REFACTORING
        // -------------------------------------------------------------------------------------------------------------
        rename("platformParams", AdvertProperties.PLATFORM_PARAMS);
        rename("advBrasTariff", AdvertProperties.BRAS_TARIFF);
        // The Property is built only so its name can be read, because rename(String, Property)
        // uses getName and nothing else. Its codec and its empty default play no part in this
        // migration.
        Property<String> brasTariffAfterAdv = new Property("bras.tariff.after.adv", Codecs.STRING, "");
        // "advBrasTariff" and "brasTariff" are separate keys, so they end up under two different
        // names: BRAS_TARIFF and "bras.tariff.after.adv".
        rename("brasTariff", brasTariffAfterAdv);

        // -------------------------------------------------------------------------------------------------------------
        // ALERT REFACTORING
        // -------------------------------------------------------------------------------------------------------------
        rename("minRepeatPeriod", AlertProperties.MIN_REPEAT_PERIOD);

        // -------------------------------------------------------------------------------------------------------------
        // BRAS REFACTORING
        // -------------------------------------------------------------------------------------------------------------
        rename("bras.enabled", BrasProperties.ENABLED);
        // The map is keyed by old name, so different old names may share a new one. "bras.secret"
        // and "payments.secret" both become "secret", and since the UPDATE matches on name alone,
        // both rows end up under that same name.
        rename("bras.secret", "secret");              // NOSONAR
        rename("bras.keyWord", "keyword");
        rename("bras.coaPort", "coa.port");
        rename("bras.timeout", "timeout");

        // -------------------------------------------------------------------------------------------------------------
        // CONFIG REFACTORING
        // -------------------------------------------------------------------------------------------------------------
        rename("deny.self.registration", "registration.disable");
        // The three notification.* switches become config auth-method properties, next to the
        // authMethod.* keys renamed below.
        rename("notification.outbound.sms", ConfigProperties.AUTH_METHOD_OUT_SMS);
        rename("notification.inbound.sms", ConfigProperties.AUTH_METHOD_IN_SMS);
        rename("notification.inbound.call", ConfigProperties.AUTH_METHOD_IN_CALL);
        rename("authMethod.esia",   ConfigProperties.AUTH_METHOD_ESIA);
        rename("authMethod.demo",   ConfigProperties.AUTH_METHOD_DEMO);
        rename("authMethod.fanid",  ConfigProperties.AUTH_METHOD_FAN_ID);
        rename("authMethod.sats",   ConfigProperties.AUTH_METHOD_SATS);
        rename("site.restrict.sms", ConfigProperties.RESTRICT_SMS);
        // This one maps to a literal rather than a constant. MigrationV1_33 patch 1 later renames
        // "sms.seconds.between.attempts" to SMS_EMAIL_ATTEMPTS_PERIOD.
        rename("site.restrict.sms.seconds.between.attempts",    "sms.seconds.between.attempts");
        rename("site.restrict.sms.attempts",                    ConfigProperties.SMS_MAX_ATTEMPTS);
        rename("site.restrict.sms.seconds.for.ban",             ConfigProperties.SMS_BAN_TIME);
        rename("helpEnabled", ConfigProperties.HELP_ENABLED);
        rename("successEnabled", ConfigProperties.SUCCESS_ENABLED);
        rename("welcomeEnabled", ConfigProperties.WELCOME_ENABLED);
        rename("cookieEnabled", ConfigProperties.COOKIE_ENABLED);
        rename("redirectPages", ConfigProperties.REDIRECT_PAGES);
        rename("default.locale", ConfigProperties.DEFAULT_LANGUAGE);
        rename("allowCountrySelection", ConfigProperties.ALLOW_COUNTRY_SELECTION);
        rename("defaultCountryCode", ConfigProperties.DEFAULT_COUNTRY_CODE);
        rename("preferredCountryCodes", ConfigProperties.PREFERRED_COUNTRY_CODES);
        rename("site.captcha", ConfigProperties.CAPTCHA_ENABLED);
        rename("openTimeout", ConfigProperties.OPEN_TIMEOUT);
        rename("site.additional.auth.params", ConfigProperties.ADDITIONAL_AUTH_PARAMS);
        rename("site.auth.param.name", ConfigProperties.AUTH_PARAM_NAME);
        rename("site.auth.param.name.required", ConfigProperties.AUTH_PARAM_NAME_REQUIRED);
        rename("site.auth.param.family", ConfigProperties.AUTH_PARAM_FAMILY);
        rename("site.auth.param.family.required", ConfigProperties.AUTH_PARAM_FAMILY_REQUIRED);
        rename("site.auth.param.email", ConfigProperties.AUTH_PARAM_EMAIL);
        rename("site.auth.param.email.required", ConfigProperties.AUTH_PARAM_EMAIL_REQUIRED);
        rename("site.advertising.allowed",          ConfigProperties.ALLOW_ADVERTISING);
        rename("site.advertising.required",         ConfigProperties.ADVERTISING_REQUIRED);
        rename("redirect.param.session_id",         ConfigProperties.ADD_REDIRECT_SESSION_ID);

        // -------------------------------------------------------------------------------------------------------------
        // EPC REFACTORING
        // -------------------------------------------------------------------------------------------------------------
        rename("serviceToken", EpcProperties.SERVICE_TOKEN);
        rename("resource.maxSize", EpcProperties.RESOURCE_MAX_SIZE);
        rename("image.maxResolution", EpcProperties.IMAGE_MAX_RESOLUTION);

        // -------------------------------------------------------------------------------------------------------------
        // ESIA REFACTORING
        // -------------------------------------------------------------------------------------------------------------
        rename("clientId", EsiaProperties.CLIENT_ID);
        rename("scopes", EsiaProperties.SCOPES);
        rename("keyContainer", EsiaProperties.KEY_CONTAINER);
        rename("keyPassword", EsiaProperties.KEY_PASSWORD);

        // -------------------------------------------------------------------------------------------------------------
        // LANG REFACTORING
        // -------------------------------------------------------------------------------------------------------------
        rename("languagesEnabled", LangProperties.ENABLED_SET);

        // -------------------------------------------------------------------------------------------------------------
        // MERCURY REFACTORING
        // -------------------------------------------------------------------------------------------------------------
        rename("mercury.host", MercuryProperties.HOST);
        rename("mercury.port", MercuryProperties.PORT);

        // -------------------------------------------------------------------------------------------------------------
        // NBI REFACTORING
        // -------------------------------------------------------------------------------------------------------------
        rename("nbi.client.protocol", NbiProperties.PROTOCOL);
        rename("nbi.client.host", NbiProperties.HOST);
        rename("nbi.client.port", NbiProperties.PORT);
        rename("nbi.client.file", NbiProperties.PATH);
        rename("nbi.client.login", NbiProperties.LOGIN);
        rename("nbi.client.password", NbiProperties.PASSWORD);

        // -------------------------------------------------------------------------------------------------------------
        // NGW REFACTORING
        // -------------------------------------------------------------------------------------------------------------
        rename("notification.client.host", NgwProperties.HOST);
        rename("notification.client.port", NgwProperties.PORT);

        // -------------------------------------------------------------------------------------------------------------
        // DB REFACTORING
        // -------------------------------------------------------------------------------------------------------------
        rename("db.inUse",          "db.use");
        // These DB keys are renamed to literal names rather than to property constants.
        rename("db.maxPoolSize",    "db.pool.size.max");


        // -------------------------------------------------------------------------------------------------------------
        // Уборка платежей
        // -------------------------------------------------------------------------------------------------------------
        rename("pay.cleaner.period", "period.cleaner");
        // Like the BRAS and payment keys, the cleaner periods are renamed to bare literals with no
        // module prefix.
        rename("pay.stored.cleaner.period", "period.cleaner.stored");

        // -------------------------------------------------------------------------------------------------------------
        // PCRF REFACTORING
        // -------------------------------------------------------------------------------------------------------------
        rename("pcrf.host", PcrfProperties.HOST);
        rename("pcrf.port", PcrfProperties.PORT);
        rename("pcrf.connectionTimeout", PcrfProperties.CONNECTION_TIMEOUT);

        // -------------------------------------------------------------------------------------------------------------
        // SATS REFACTORING
        // -------------------------------------------------------------------------------------------------------------
        rename("maxConnections", SatsProperties.MAX_CONNECTIONS);
        // "connectionTimeout" without a prefix is a different key from "pcrf.connectionTimeout"
        // above, so both entries stay in the map.
        rename("connectionTimeout", SatsProperties.CONNECTION_TIMEOUT);
        rename("nasId", SatsProperties.NAS_ID);
        rename("nasSecret", SatsProperties.NAS_SECRET);             // NOSONAR

        // -------------------------------------------------------------------------------------------------------------
        // SCHEDULE REFACTORING
        // -------------------------------------------------------------------------------------------------------------
        rename("scheduleParams", new Property(
                "week.days",
                Codecs.objectList(null, null),
                new ArrayList<>()
        ));

        // -------------------------------------------------------------------------------------------------------------
        // VOLGA REFACTORING
        // -------------------------------------------------------------------------------------------------------------
        rename("volga.host",    VolgaProperties.URL);
        rename("volga.api.id",  VolgaProperties.API_ID);
        rename("volga.api.key", VolgaProperties.API_KEY);

        // -------------------------------------------------------------------------------------------------------------
        // WIFICAB REFACTORING
        // -------------------------------------------------------------------------------------------------------------
        rename("wificab.protocol", WifiCabProperties.PROTOCOL);
        rename("wificab.host", WifiCabProperties.HOST);
        rename("wificab.port", WifiCabProperties.PORT);

        // -------------------------------------------------------------------------------------------------------------
        // PAYMENTS REFACTORING
        // -------------------------------------------------------------------------------------------------------------
        rename("tune.payment.service",          "enabled");

        // Payment settings lose their "payments." prefix. Example: "payments.shopId" becomes
        // "shop.id".
        rename("payments.shopId",               "shop.id");
        rename("payments.secret",               "secret");              // NOSONAR
        rename("payments.scid",                 "scid");
        rename("payments.phonePaymentsSupport", "phone.support");

        // Test payments
        rename("demo.payment",                 "demo.enabled");

        // Each payment-method flag becomes "<name>.enabled". Most stems are kept, but
        // "payment.aclick" becomes "alfaclick.enabled" and "payment.sber" becomes
        // "sberbank.enabled".
        rename("payment.yapurse",             "yapurse.enabled");
        rename("payment.cards",               "cards.enabled");
        rename("payment.aclick",              "alfaclick.enabled");
        rename("payment.sber",                "sberbank.enabled");
        rename("payment.terminal",            "terminal.enabled");
        rename("payment.webmoney",            "webmoney.enabled");
        rename("payment.qiwi",                "qiwi.enabled");
        rename("payment.promsvyazbank",       "promsvyazbank.enabled");
        rename("payment.mobile",              "mobile.enabled");
        rename("payment.masterpass",          "masterpass.enabled");
        //CHECKSTYLE:ON
    }

    /**
     * @param oldName  the old property name
     * @param property the new property
     */
    private static void rename(final String oldName, final Property<?> property) {
        // Only the property's name is used, so this overload behaves exactly like the String
        // version with newName = property.getName().
        rename(oldName, property.getName());
    }

    /**
     * @param oldName the old property name
     * @param newName the new property name
     */
    private static void rename(final String oldName, final String newName) {
        // HashMap.put replaces any earlier entry with the same old name, so a repeated old name
        // keeps only its last target. HashMap iteration order is unspecified, so the batched
        // UPDATEs run in no fixed order. A pair whose new name equals another pair's old name
        // would therefore give order-dependent results.
        PROPERTY_MAP.put(oldName, newName);
    }

    /**
     * Constructor
     *
     * @param connection Database connection
     */
    public SchemaV38Migration(final Connection connection) {
        // The connection is only stored, never closed here. The caller keeps ownership, and the
        // statements opened on it are closed by try-with-resources.
        this.connection = connection;
    }

    /**
     * Takes the current version and returns the version reached. Example: 3704 renames the
     * properties, becomes 3800, adds the column and returns 3801. 3800 returns 3801. 3801 or 3705
     * comes back unchanged with no database work.
     */
    @Override
    public int upgrade(int version) throws SQLException {
        // CHECKSTYLE:OFF
        if (version == 3704) {
            // The renames must finish before the version moves on. If the batch throws, the
            // SQLException leaves upgrade before any version is returned.
            updateProperties();
            // Setting the version straight to 3800 lets the next check fire in the same call, so
            // one call from 3704 performs both steps.
            version = 3800;
        }

        if (version == 3800) {
            // Runs on every call that arrives at 3800, whether it came directly or through the
            // 3704 step just above.
            addParamsColumn();

            // The increment marks the column step as done, and the caller sees 3801 as the result.
            version++;
        }
        // CHECKSTYLE:ON

        return version;
    }

    /**
     * Rename all properties
     *
     * @throws SQLException if an error occurs during database operation
     */
    private void updateProperties() throws SQLException {
        // Rows are matched by exact name. An old name with no row updates nothing and raises no
        // error.
        String query = "UPDATE properties SET name = ? WHERE name = ?";
        try (PreparedStatement stmt = connection.prepareStatement(query)) {
            // Each entry adds one batch item: parameter 1 is the new name for SET and parameter 2
            // is the old name for WHERE, matching the placeholder order in the query.
            for (Map.Entry<String, String> entry : PROPERTY_MAP.entrySet()) {
                String oldProperty = entry.getKey();
                String newProperty = entry.getValue();

                stmt.setString(1, newProperty);
                stmt.setString(2, oldProperty);
                stmt.addBatch();
            }

            // All renames are sent together. If one fails, the JDBC driver raises an SQLException,
            // and whether earlier renames stay depends on the connection's commit settings, which
            // this class does not change.
            stmt.executeBatch();
        }
    }

    /**
     * Add additional column to resource links
     *
     * @throws SQLException if an error occurs during database operation
     */
    private void addParamsColumn() throws SQLException {
        // AFTER schedule_id is MySQL/MariaDB syntax that places the new column after that one. NOT
        // NULL with DEFAULT '{}' gives existing rows the text {} so the constraint holds for them.
        // Values are limited to 16384 characters.
        String query = "ALTER TABLE resource_links ADD COLUMN params VARCHAR(16384) NOT NULL DEFAULT '{}' AFTER schedule_id";

        try (Statement statement = connection.createStatement()) {
            // executeUpdate is used for the DDL statement, and its returned count is ignored.
            statement.executeUpdate(query);
        }
    }
}
