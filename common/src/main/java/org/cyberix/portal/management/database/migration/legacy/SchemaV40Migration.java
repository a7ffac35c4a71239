/*
 * Upgrades the legacy schema from version 3905, the version the previous migration ends at,
 * through the Sberbank payment steps. The first step deletes the payment and yandex modules and
 * creates the payments_sberbank table, then sets the version to the base version. The later steps
 * add the privacy policy and data sharing HTML, the payment systems image and its link, and then
 * the payment module with its two Sberbank properties. All the work goes through one
 * MigrationHelper or directly through the shared connection.
 */
package org.cyberix.portal.management.database.migration.legacy;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.cyberix.portal.core.AccessScope;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.modules.PaymentProperties;
import org.cyberix.portal.core.property.values.LanguageSet;
import org.cyberix.portal.core.resource.LinkName;
import org.cyberix.portal.management.content.ContentLoader;
import org.cyberix.portal.management.database.migration.tools.MigrationHelper;

public class SchemaV40Migration implements MigrationLegacy {
    private static final String PAYMENT_MODULE_NAME = "payment";
    private static final String YANDEX_MODULE_NAME = "yandex";
    /**
     * Built once in the constructor with the given content loader, so the HTML and image steps can
     * read bundled files.
     */
    private final MigrationHelper migrator;
    private final int baseVersion = getBaseVersion();
    private final Connection connection;

    public SchemaV40Migration(Connection connection, ContentLoader contentLoader) {
        this.connection = connection;
        this.migrator = new MigrationHelper(connection, contentLoader);
    }

    @Override
    public int upgrade(int version) throws SQLException {
        if (version == 3905) {
            removeYandexPaymentsProperties();
            createSberbankPaymentsTables();
            version = baseVersion;
        }
        if (version == baseVersion) {
            addSberbankResources();
            version += 1;
        }
        if (version == 4001) {
            createPaymentModule();
            version += 1;
        }
        return version;
    }

    private void removeYandexPaymentsProperties() throws SQLException {
        // Both old modules are removed before the new payments table is created. A payment module
        // is created again later, in step 4001.
        migrator.deleteModule(PAYMENT_MODULE_NAME);
        migrator.deleteModule(YANDEX_MODULE_NAME);
    }

    private void createSberbankPaymentsTables() throws SQLException {
        final String[] queries = {
                "CREATE TABLE payments_sberbank ("
                        + "  order_number VARCHAR(30)  NOT NULL PRIMARY KEY,"
                        + "  order_id     VARCHAR(36)  NOT NULL,"
                        + "  phone        VARCHAR(16)  NOT NULL,"
                        + "  portal       VARCHAR(255) NOT NULL,"
                        + "  tariff       VARCHAR(255) NOT NULL,"
                        + "  date         TIMESTAMP    NOT NULL DEFAULT CURRENT_TIMESTAMP,"
                        + "  amount       FLOAT        NOT NULL,"
                        + "  status       TINYINT      NOT NULL"
                        + ")",
                "CREATE INDEX payments_sberbank_by_status ON payments_sberbank (status)"
        };
        try (Statement stmt = connection.createStatement()) {
            for (String query : queries) {
                stmt.execute(query);
            }
        }
    }

    private void addSberbankResources() throws SQLException {
        // Maps the bundled image file name to the link name it is published under.
        final Map<String, String> resourceLinks = new HashMap<>(1);
        resourceLinks.put("payment-systems.png", LinkName.PAYMENT_SYSTEMS_IMAGE.value());
        try {
            // Each HTML resource is added for every language in LanguageSet.UNIVERSE.
            migrator.addHtmlResource(LinkName.PAGE_PRIVACY_POLICY, LanguageSet.UNIVERSE);
            migrator.addHtmlResource(LinkName.DATA_SHARING_DESCRIPTION, LanguageSet.UNIVERSE);
            migrator.addImage(AccessScope.ROOT, "/img/payment-systems.png", "Payment systems image");
            migrator.addResourceLink(resourceLinks, LanguageSet.UNIVERSE);
        } catch (IOException ioException) {
            // upgrade declares only SQLException, so a file-reading failure is rethrown unchecked
            // and stops the migration.
            throw new RuntimeException(ioException);
        }
    }

    /**
     * Both Sberbank settings start at their declared defaults.
     */
    private void createPaymentModule() throws SQLException {
        // The module row is created before the properties that are registered under
        // Module.PAYMENT.
        migrator.createModule(Module.PAYMENT);
        migrator.createProperty(PaymentProperties.SBERBANK_CONNECTION_TIMEOUT, Module.PAYMENT,
                PaymentProperties.SBERBANK_CONNECTION_TIMEOUT.getDefaultValue());
        migrator.createProperty(PaymentProperties.SBERBANK_MAX_CONNECTIONS, Module.PAYMENT,
                PaymentProperties.SBERBANK_MAX_CONNECTIONS.getDefaultValue());
    }
}
