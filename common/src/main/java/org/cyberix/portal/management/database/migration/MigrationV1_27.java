/*
 * Database migration for schema version 1.27, split into two patches numbered 0 and 1. Patch 0
 * reshapes the payment configuration: it turns the former Sberbank module into a general
 * payment-gateway module, gives the Sberbank payment module its own name, and creates a Rostelecom
 * module with default settings. Patch 1 adds the Rostelecom payment rules as an HTML resource.
 * Each patch builds its own MigrationHelper on the connection it is given.
 */
package org.cyberix.portal.management.database.migration;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.modules.PaymentGatewayProperties;
import org.cyberix.portal.core.property.modules.RostelecomPaymentProperties;
import org.cyberix.portal.core.property.values.LanguageSet;
import org.cyberix.portal.core.property.values.PaymentGateway;
import org.cyberix.portal.core.resource.LinkName;
import org.cyberix.portal.management.content.ContentLoader;
import org.cyberix.portal.management.content.video.DisabledVideoProcessor;
import org.cyberix.portal.management.database.migration.tools.MigrationHelper;

/**
 * The class-level annotation supplies the 1.27 version, and each method's Patch annotation gives
 * its number within that version.
 */
@Migration(major = 1, minor = 27)
public class MigrationV1_27 {

    @Patch(version = 0, description = "Add new module for payment")
    public void addNewPaymentModules(Connection connection) throws SQLException {

        // The content loader is built with a disabled video processor; this patch changes only
        // modules and properties.
        MigrationHelper migrator = new MigrationHelper(connection, new ContentLoader(new DisabledVideoProcessor()));

        // The module is renamed first so that the property changes below are made under
        // Module.PAYMENT_GATEWAY.
        migrator.changeModuleName("sberbank", Module.PAYMENT_GATEWAY);

        // The boolean "enabled" becomes the gateway choice: true maps to SBERBANK and false to
        // UNSELECTED. The rename has to come before the value changes, which are given the new
        // name.
        migrator.changePropertyName("enabled", PaymentGatewayProperties.GATEWAY, Module.PAYMENT_GATEWAY);
        migrator.changePropertyValueByOldValue(PaymentGatewayProperties.GATEWAY, Module.PAYMENT_GATEWAY, true,
                                               PaymentGateway.SBERBANK);
        migrator.changePropertyValueByOldValue(PaymentGatewayProperties.GATEWAY, Module.PAYMENT_GATEWAY, false,
                                               PaymentGateway.UNSELECTED);

        // The credentials and environment are only renamed to Sberbank-specific keys under the
        // renamed module, which leaves room for other gateways' settings there.
        migrator.changePropertyName("username", PaymentGatewayProperties.SBERBANK_USERNAME, Module.PAYMENT_GATEWAY);
        migrator.changePropertyName("password", PaymentGatewayProperties.SBERBANK_PASSWORD, Module.PAYMENT_GATEWAY);
        migrator.changePropertyName("environment",
                PaymentGatewayProperties.SBERBANK_ENVIRONMENT, Module.PAYMENT_GATEWAY);

        // The old module is found by the stored name of Module.PAYMENT and becomes
        // Module.SBERBANK_PAYMENT, separate from the Rostelecom module created next.
        migrator.changeModuleName(Module.PAYMENT.getStoredName(), Module.SBERBANK_PAYMENT);

        // The module must exist before its properties are created.
        migrator.createModule(Module.ROSTELECOM_PAYMENT);

        // No earlier setting exists to carry over, so each new property takes its own declared
        // default.
        migrator.createProperty(RostelecomPaymentProperties.ROSTELECOM_MAX_M2M_CONNECTION, Module.ROSTELECOM_PAYMENT,
                RostelecomPaymentProperties.ROSTELECOM_MAX_M2M_CONNECTION.getDefaultValue());
        migrator.createProperty(RostelecomPaymentProperties.ROSTELECOM_CONNECTION_TIMEOUT, Module.ROSTELECOM_PAYMENT,
                RostelecomPaymentProperties.ROSTELECOM_CONNECTION_TIMEOUT.getDefaultValue());
    }
	
	@Patch(version = 1, description = "Add Rostelecom resources")
    public void addRostelecomResources(Connection connection) throws SQLException, IOException {

        // This helper is independent of the one in patch 0 but works on the connection passed in.
        MigrationHelper migrator = new MigrationHelper(connection, new ContentLoader(new DisabledVideoProcessor()));
        // An IOException is rethrown unchecked, wrapped in a RuntimeException.
        try {
            // The rules resource is registered once for LanguageSet.UNIVERSE, not per language.
            migrator.addHtmlResource(LinkName.RTK_PAYMENT_RULES, LanguageSet.UNIVERSE);
        } catch (IOException e) {

            throw new RuntimeException(e);
        }

    }
}
