/*
 * Upgrades a legacy database from version 3704 to 3801 in two steps: it renames stored settings,
 * then adds a column to resource_links. A static initializer fills PROPERTY_MAP with old-name to
 * new-name pairs, where the new name is either a literal or the name of a Property. upgrade runs
 * the batch of renames when given 3704 and jumps straight to BASE_VERSION. It then adds the params
 * column when the version is 3800 and returns the following version. Both steps run on the
 * connection handed to the constructor.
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
 * Переименование параметров настроек
 */
public class SchemaV38Migration implements MigrationLegacy {

    /**
     * Connection supplied by the caller and used for every statement; this class never closes it.
     */
    private final Connection connection;

    /**
     * Keys are setting names as stored before this migration and values are the names they become.
     * It is filled once in the static block, and a second rename of the same old name would
     * replace the first target because put overwrites.
     */
    private static final Map<String, String> PROPERTY_MAP = new HashMap<>();
    /**
     * Version the schema jumps to after the renames, so 3704 goes directly to 3800 and skips every
     * number in between.
     */
    private static final int BASE_VERSION = 3800;

    static {
        rename("accessList.mac", AccessListProperties.MAC_LIST_PARAMS);
        rename("accessList.def", AccessListProperties.DEF_LIST_PARAMS);

        rename("platformParams", AdvertProperties.PLATFORM_PARAMS);
        rename("advBrasTariff", AdvertProperties.BRAS_TARIFF);
        // Only the name of this Property is read by rename, so its codec and empty default play no
        // part in the migration.
        Property<String> brasTariffAfterAdv = new Property<>("bras.tariff.after.adv", Codecs.STRING, "");
        rename("brasTariff", brasTariffAfterAdv);

        rename("minRepeatPeriod", AlertProperties.MIN_REPEAT_PERIOD);

        rename("bras.enabled", BrasProperties.ENABLED);
        // Several old names map to short literal names such as this one, and different old keys
        // may share a target, as "bras.secret" and "payments.secret" both do.
        rename("bras.secret", "secret");
        rename("bras.keyWord", "keyword");
        rename("bras.coaPort", "coa.port");
        rename("bras.timeout", "timeout");

        rename("deny.self.registration", "registration.disable");
        rename("notification.outbound.sms", ConfigProperties.AUTH_METHOD_OUT_SMS);
        rename("notification.inbound.sms", ConfigProperties.AUTH_METHOD_IN_SMS);
        rename("notification.inbound.call", ConfigProperties.AUTH_METHOD_IN_CALL);
        rename("authMethod.esia", ConfigProperties.AUTH_METHOD_ESIA);
        rename("authMethod.demo", ConfigProperties.AUTH_METHOD_DEMO);
        rename("authMethod.fanid", ConfigProperties.AUTH_METHOD_FAN_ID);
        rename("authMethod.sats", ConfigProperties.AUTH_METHOD_SATS);

        rename("site.restrict.sms", ConfigProperties.RESTRICT_SMS);
        rename("site.restrict.sms.seconds.between.attempts", ConfigProperties.SMS_ATTEMPTS_PERIOD);
        rename("site.restrict.sms.attempts", ConfigProperties.SMS_MAX_ATTEMPTS);
        rename("site.restrict.sms.seconds.for.ban", ConfigProperties.SMS_BAN_TIME);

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
        rename("site.advertising.allowed", ConfigProperties.ALLOW_ADVERTISING);
        rename("site.advertising.required", ConfigProperties.ADVERTISING_REQUIRED);
        rename("redirect.param.session_id", ConfigProperties.ADD_REDIRECT_SESSION_ID);

        rename("serviceToken", EpcProperties.SERVICE_TOKEN);
        rename("resource.maxSize", EpcProperties.RESOURCE_MAX_SIZE);
        rename("image.maxResolution", EpcProperties.IMAGE_MAX_RESOLUTION);

        rename("clientId", EsiaProperties.CLIENT_ID);
        rename("scopes", EsiaProperties.SCOPES);
        rename("keyContainer", EsiaProperties.KEY_CONTAINER);
        rename("keyPassword", EsiaProperties.KEY_PASSWORD);

        rename("languagesEnabled", LangProperties.ENABLED_SET);

        rename("mercury.host", MercuryProperties.HOST);
        rename("mercury.port", MercuryProperties.PORT);

        rename("nbi.client.protocol", NbiProperties.PROTOCOL);
        rename("nbi.client.host", NbiProperties.HOST);
        rename("nbi.client.port", NbiProperties.PORT);
        rename("nbi.client.file", NbiProperties.PATH);
        rename("nbi.client.login", NbiProperties.LOGIN);
        rename("nbi.client.password", NbiProperties.PASSWORD);

        rename("notification.client.host", NgwProperties.HOST);
        rename("notification.client.port", NgwProperties.PORT);

        rename("db.inUse", "db.use");
        rename("db.maxPoolSize", "db.pool.size.max");

        rename("pay.cleaner.period", "period.cleaner");
        rename("pay.stored.cleaner.period", "period.cleaner.stored");

        rename("pcrf.host", PcrfProperties.HOST);
        rename("pcrf.port", PcrfProperties.PORT);
        rename("pcrf.connectionTimeout", PcrfProperties.CONNECTION_TIMEOUT);

        rename("maxConnections", SatsProperties.MAX_CONNECTIONS);
        rename("connectionTimeout", SatsProperties.CONNECTION_TIMEOUT);
        rename("nasId", SatsProperties.NAS_ID);
        rename("nasSecret", SatsProperties.NAS_SECRET);

        // A raw Property is built here only to supply its name, so the null arguments to the codec
        // and the empty default list are never used.
        rename("scheduleParams", new Property("week.days", Codecs.objectList(null, null), new ArrayList<>()));

        rename("volga.host", VolgaProperties.URL);
        rename("volga.api.id", VolgaProperties.API_ID);
        rename("volga.api.key", VolgaProperties.API_KEY);

        rename("wificab.protocol", WifiCabProperties.PROTOCOL);
        rename("wificab.host", WifiCabProperties.HOST);
        rename("wificab.port", WifiCabProperties.PORT);

        rename("tune.payment.service", "enabled");
        rename("payments.shopId", "shop.id");
        rename("payments.secret", "secret");
        rename("payments.scid", "scid");
        rename("payments.phonePaymentsSupport", "phone.support");

        rename("demo.payment", "demo.enabled");
        rename("payment.yapurse", "yapurse.enabled");
        rename("payment.cards", "cards.enabled");
        rename("payment.aclick", "alfaclick.enabled");
        rename("payment.sber", "sberbank.enabled");
        rename("payment.terminal", "terminal.enabled");
        rename("payment.webmoney", "webmoney.enabled");
        rename("payment.qiwi", "qiwi.enabled");
        rename("payment.promsvyazbank", "promsvyazbank.enabled");
        rename("payment.mobile", "mobile.enabled");
        rename("payment.masterpass", "masterpass.enabled");
    }

    /**
     * Uses only getName() of the target property, so the stored value is kept untouched and just
     * relabelled.
     */
    private static void rename(String oldName, Property<?> newProperty) {
        rename(oldName, newProperty.getName());
    }

    private static void rename(String oldName, String newName) {
        PROPERTY_MAP.put(oldName, newName);
    }

    public SchemaV38Migration(Connection connection) {
        this.connection = connection;
    }

    /**
     * The steps are chained by version checks. With 3704 it renames, sets 3800, adds the column
     * and returns 3801. With 3800 it only adds the column and returns 3801. Any other value is
     * returned unchanged with no work done.
     */
    @Override
    public int upgrade(int version) throws SQLException {
        if (version == 3704) {
            updateProperties();
            version = BASE_VERSION;
        }

        // This check sits after the first block so that one call starting at 3704 also performs
        // the column step.
        if (version == BASE_VERSION) {
            addParamsColumn();
            version++;
        }

        return version;
    }

    /**
     * Prepares one UPDATE and adds one batch entry per map pair, in HashMap iteration order, then
     * sends them all with a single executeBatch. An old name with no matching row updates zero
     * rows, and every row carrying that old name is renamed.
     */
    private void updateProperties() throws SQLException {
        final String query = "UPDATE properties SET name = ? WHERE name = ?";
        try (final PreparedStatement stmt = connection.prepareStatement(query)) {
            for (Map.Entry<String, String> entry : PROPERTY_MAP.entrySet()) {
                String oldProperty = entry.getKey();
                String newProperty = entry.getValue();

                // The new name fills the SET placeholder and the old name fills the WHERE
                // placeholder, so swapping these two lines would rename in the opposite direction.
                stmt.setString(1, newProperty);
                stmt.setString(2, oldProperty);
                stmt.addBatch();
            }

            stmt.executeBatch();
        }
    }

    /**
     * Adds params as a non-null text column with default '{}', so existing rows receive that
     * value. The AFTER clause places it next to schedule_id. The version check in upgrade keeps
     * this from running twice, and running it again would fail on the existing column.
     */
    private void addParamsColumn() throws SQLException {
        final String query = "ALTER TABLE resource_links ADD COLUMN params VARCHAR(16384) " +
                "NOT NULL DEFAULT '{}' AFTER schedule_id";

        try (final Statement statement = connection.createStatement()) {
            statement.executeUpdate(query);
        }
    }
}
