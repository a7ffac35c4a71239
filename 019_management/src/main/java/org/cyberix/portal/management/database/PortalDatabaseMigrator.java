/*
 * Brings the portal database schema up to the newest version found among the scanned migration
 * classes, and reports the stored and target versions through the SchemaMigrator and
 * SchemaVersionProvider interfaces. The first call that takes a ConnectionProvider opens one
 * connection, wraps it in a jOOQ-backed PortalDatabase and registers both with the scanner's
 * ArgumentProvider, so later calls reuse them. A stored legacy version first goes through a fixed
 * chain of legacy migrations up to the LEGACY marker. The scanned migrations then run in ascending
 * order, and each step is recorded and committed on its own. A database with no stored version
 * only gets the newest version written to it.
 */
package org.cyberix.portal.management.database;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.database.DatabaseVersion;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.impl.jooq.JooqConfig;
import org.cyberix.portal.database.impl.jooq.JooqDatabaseImpl;
import org.cyberix.portal.management.database.exception.MigrationException;
import org.cyberix.portal.management.database.exception.UpgradeImpossibleException;
import org.cyberix.portal.management.database.migration.legacy.MigrationLegacy;
import org.cyberix.portal.management.database.migration.legacy.SchemaV1Migration;
import org.cyberix.portal.management.database.migration.legacy.SchemaV26Migration;
import org.cyberix.portal.management.database.migration.legacy.SchemaV27Migration;
import org.cyberix.portal.management.database.migration.legacy.SchemaV28Migration;
import org.cyberix.portal.management.database.migration.legacy.SchemaV29Migration;
import org.cyberix.portal.management.database.migration.legacy.SchemaV30Migration;
import org.cyberix.portal.management.database.migration.legacy.SchemaV33Migration;
import org.cyberix.portal.management.database.migration.legacy.SchemaV34Migration;
import org.cyberix.portal.management.database.migration.legacy.SchemaV35Migration;
import org.cyberix.portal.management.database.migration.legacy.SchemaV36Migration;
import org.cyberix.portal.management.database.migration.legacy.SchemaV37Migration;
import org.cyberix.portal.management.database.migration.legacy.SchemaV38Migration;
import org.cyberix.portal.management.database.migration.legacy.SchemaV39Migration;
import org.cyberix.portal.management.database.migration.legacy.SchemaV40Migration;
import org.cyberix.portal.management.database.migration.legacy.SchemaV42Migration;
import org.cyberix.softwlc.springboot.database.SchemaMigrator;
import org.cyberix.softwlc.springboot.database.SchemaVersion;
import org.cyberix.softwlc.springboot.database.SchemaVersionProvider;
import org.cyberix.softwlc.springboot.database.autoconfigure.ConnectionProvider;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Instances keep state: the connection and database from the first init are used for the rest of
 * their life.
 */
public final class PortalDatabaseMigrator implements SchemaMigrator, SchemaVersionProvider {

    private static final Logger logger = LogManager.getFormatterLogger();
    private static final String MIGRATIONS_PACKAGE = "org.cyberix.portal.management.database.migration";

    private final MigrationScanner migrationScanner = new MigrationScanner(MIGRATIONS_PACKAGE);
    /**
     * Falls back to LEGACY when the scanner found no migrations, so an empty migration package
     * makes LEGACY the target version.
     */
    private final DatabaseVersion  latestVersion =
            ObjectUtils.defaultIfNull(migrationScanner.getLatestVersion(), DatabaseVersion.LEGACY);
    /**
     * Both stay null until init runs, and every private method below reads them, so each public
     * entry point calls init first.
     */
    private       Connection       connection;
    private       PortalDatabase database;

    @Override
    @Nullable
    public SchemaVersion getCurrentVersion(@NotNull ConnectionProvider connectionProvider) throws SQLException {
        // Returns null when the database holds neither a legacy nor a latest version; migrate
        // treats that same case as needing no migrations.
        init(connectionProvider);
        return Optional.ofNullable(getStoredVersion())
                .map(DatabaseVersionAdapter::new)
                .orElse(null);
    }

    @Override
    @NotNull
    public SchemaVersion getTargetVersion() {
        return new DatabaseVersionAdapter(latestVersion);
    }

    @Override
    @NotNull
    public SchemaVersion migrate(@NotNull ConnectionProvider connectionProvider) throws SQLException {
        init(connectionProvider);
        DatabaseVersion version = migrate();
        return new DatabaseVersionAdapter(version);
    }

    private void init(@NotNull ConnectionProvider connectionProvider) throws SQLException {
        // Only the first provider is used: once connection is set, later calls skip this block and
        // ignore their argument.
        if (connection == null) {
            connection = connectionProvider.getConnection();
            database = new JooqDatabaseImpl(new JooqConfig(connection));
            // Registering the connection and database here lets migration constructors and patch
            // methods declare parameters of these types, which ArgumentProvider.get resolves by
            // type.
            migrationScanner.getArgumentProvider().putAll(connection, database);
        }
    }

    @NotNull
    private DatabaseVersion migrate() throws SQLException {
        DatabaseVersion storedVersion = getStoredVersion();
        // With nothing stored, no migration runs; the newest version is only written, so the
        // schema must already match it.
        if (storedVersion == null) {
            setSchemaVersion(latestVersion);
            logger.info("Set schema version to " + latestVersion);
            return latestVersion;
        }

        DatabaseVersion upgradeFrom;
        // The legacy chain ends at LEGACY, and migrateFrom then continues from there with the
        // scanned migrations.
        if (storedVersion.isLegacy()) {
            upgradeFrom = migrateFromLegacy(storedVersion);
        } else {
            upgradeFrom = storedVersion;
        }

        return migrateFrom(upgradeFrom);
    }

    @Nullable
    private DatabaseVersion getStoredVersion() {
        // The legacy value wins when both are present; the latest value is read only when no
        // legacy one is stored, and null comes back when neither is.
        return Optional.ofNullable(database.getVersion().getLegacy())
                .orElseGet(() -> database.getVersion().getLatest());
    }

    @NotNull
    private DatabaseVersion migrateFromLegacy(@NotNull DatabaseVersion fromVersion) throws SQLException {
        logger.info("Migrating from legacy version %s", fromVersion);
        DatabaseVersion targetVersion = DatabaseVersion.LEGACY;
        // A version already at or past LEGACY skips the chain and gets LEGACY back without
        // touching the connection.
        if (fromVersion.isBefore(targetVersion)) {
            logger.info("Starting incremental upgrade %s -> %s", fromVersion, targetVersion);

            DatabaseVersion newVersion;
            // Auto-commit is turned off so migrateLegacyInternal decides when to commit; the
            // earlier setting is restored in finally whether or not the chain succeeds.
            boolean autoCommit = connection.getAutoCommit();
            connection.setAutoCommit(false);
            try {
                 newVersion = migrateLegacyInternal(fromVersion);
            } catch (Exception e) {
                // migrateLegacyInternal commits after each step that changed the version, so this
                // rollback undoes only the work since the last such commit.
                connection.rollback();
                throw e;
            } finally {
                connection.setAutoCommit(autoCommit);
            }
            // The chain must end exactly at LEGACY; if the last legacy step leaves a different
            // value, UpgradeImpossibleException stops the upgrade before any scanned migration
            // runs.
            if (!newVersion.equals(targetVersion)) {
                String warn = "Database has been upgraded to version " + newVersion
                        + ", but the latest version is " + targetVersion;
                throw new UpgradeImpossibleException(warn);
            }
            return newVersion;
        }

        logger.info("Migration completed");
        return targetVersion;
    }

    @NotNull
    private DatabaseVersion migrateFrom(@NotNull DatabaseVersion fromVersion) throws SQLException {
        logger.info("Migrating from version %s", fromVersion);
        // Legacy versions skip this check; a non-legacy stored version newer than the newest
        // scanned migration stops with MigrationException instead of running steps against it.
        if (!fromVersion.isLegacy() && fromVersion.isAfter(latestVersion)) {
            String warn = "Current database version " + fromVersion
                    + " is bigger than the latest migration version " + latestVersion;
            throw new MigrationException(warn);
        }

        if (!fromVersion.equals(latestVersion)) {
            logger.info("Starting incremental upgrade %s -> %s", fromVersion, latestVersion);
        }

        DatabaseVersion upgradedVersion = fromVersion;
        // Auto-commit is off so each step, its version record and its commit form one transaction;
        // the earlier setting is restored in finally.
        boolean autoCommit = connection.getAutoCommit();
        connection.setAutoCommit(false);
        try {
            // From 2.1.3 this gives only migrations whose target is after 2.1.3, and from a legacy
            // version it gives all of them. When the database is already at latestVersion the list
            // is empty, and fromVersion is returned unchanged.
            List<MigrationScanner.InvokableMigration> migrations = migrationScanner.getMigrations(fromVersion);
            for (MigrationScanner.InvokableMigration migration : migrations) {
                DatabaseVersion from = upgradedVersion;
                DatabaseVersion to   = migration.getTargetVersion();
                try {
                    // If a step fails, only that step is rolled back. Earlier steps stay
                    // committed, and the stored version stays at the last one that succeeded.
                    upgradedVersion = migration.apply();

                    setSchemaVersion(upgradedVersion);
                    logger.info(" - upgraded to version %s: \"%s\"", upgradedVersion, upgradedVersion.getDescription());
                    connection.commit();
                } catch (Exception e) {
                    connection.rollback();
                    // The message names the step by the version it started from and the
                    // migration's declared target.
                    throw new MigrationException("Migration " + from + " -> " + to + " failed", e);
                }
            }
        } finally {
            connection.setAutoCommit(autoCommit);
        }

        logger.info("Migration completed");
        return upgradedVersion;
    }

    private DatabaseVersion migrateLegacyInternal(DatabaseVersion fromVersion) throws SQLException {
        // Each migration receives the integer value left by the one before it, so they are listed
        // by ascending schema number and this order must be kept.
        List<MigrationLegacy> migrations = Arrays.asList(
                new SchemaV1Migration(connection),
                new SchemaV26Migration(connection),
                new SchemaV27Migration(connection),
                new SchemaV28Migration(connection),
                new SchemaV29Migration(connection),
                new SchemaV30Migration(connection),
                new SchemaV33Migration(connection),
                new SchemaV34Migration(connection),
                new SchemaV35Migration(connection),
                new SchemaV36Migration(connection),
                new SchemaV37Migration(connection),
                new SchemaV38Migration(connection),
                new SchemaV39Migration(connection),
                new SchemaV40Migration(connection),
                new SchemaV42Migration(connection));

        DatabaseVersion upgradedVersion = fromVersion;
        for (MigrationLegacy migration : migrations) {
            DatabaseVersion currentVersion = new DatabaseVersion(migration.upgrade(upgradedVersion.value()));
            // When upgrade returns the same value, nothing is written or committed. Otherwise the
            // new value is stored and committed before the next migration sees it.
            if (!currentVersion.equals(upgradedVersion)) {
                upgradedVersion = currentVersion;
                setSchemaVersion(upgradedVersion);
                connection.commit();

                logger.info(" - upgraded to version " + upgradedVersion);
            }
        }
        return upgradedVersion;
    }

    private void setSchemaVersion(DatabaseVersion version) {
        // Legacy versions go through setLegacy and all others through putLatest, matching the two
        // reads in getStoredVersion.
        if (version.isLegacy()) {
            database.getVersion().setLegacy(version);
        } else {
            database.getVersion().putLatest(version);
        }
    }

    /**
     * Exposes a DatabaseVersion as a SchemaVersion by copying its major, minor, patch and
     * description; getValue is that version's toString text.
     */
    public static class DatabaseVersionAdapter extends DatabaseVersion implements SchemaVersion {

        DatabaseVersionAdapter(DatabaseVersion version) {
            super(version.getMajor(), version.getMinor(), version.getPatch());
            setDescription(version.getDescription());
        }

        @Override
        @NotNull
        public String getValue() {
            return toString();
        }

    }
}
