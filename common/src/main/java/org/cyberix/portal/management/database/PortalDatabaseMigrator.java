/*
 * Brings the portal database schema up to date for the Spring Boot schema-migration hook,
 * reporting both the stored version and the target version. The first call to getCurrentVersion or
 * migrate opens one connection, builds the database accessor on it and registers both with the
 * migration scanner, and later calls reuse them. An upgrade reads the stored version, with legacy
 * taking precedence. A legacy schema is first walked through a fixed chain of legacy migrations up
 * to the last legacy version. The scanned migrations are then applied from there to the latest
 * one, each committed with its recorded version in its own transaction. A database with no stored
 * version is only stamped with the latest version, and no migration runs.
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
import org.cyberix.portal.management.content.ContentLoader;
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
 * Инструмент миграций базы данных: сначала доводит legacy-схему до последней
 * legacy-версии, затем применяет миграции новой системы.
 */
public final class PortalDatabaseMigrator implements SchemaMigrator, SchemaVersionProvider {

  /**
   * Formatter logger, so the %s placeholders in messages are filled String.format style.
   */
  private static final Logger logger = LogManager.getFormatterLogger();

  /**
   * Пакет с миграциями {@link org.cyberix.portal.management.database.migration.Migration}.
   */
  private static final String MIGRATIONS_PACKAGE = "org.cyberix.portal.management.database.migration";

  /**
   * Scans the migrations package once per migrator instance, and both the target version and the
   * migration list come from this scanner.
   */
  private final MigrationScanner migrationScanner = new MigrationScanner(MIGRATIONS_PACKAGE);
  /**
   * When the scanner reports no latest version, the target falls back to LEGACY, so migrateFrom
   * treats the last legacy version as the end point.
   */
  private final DatabaseVersion latestVersion = ObjectUtils.defaultIfNull(
      migrationScanner.getLatestVersion(),
      DatabaseVersion.LEGACY);

  /**
   * Null until init runs. Set once from the first connection provider and then shared by every
   * migration step.
   */
  private Connection connection;
  private PortalDatabase database;
  private final ContentLoader contentLoader;

  /**
   * Создаёт мигратор. Классы с миграциями ищутся в пакете {@link #MIGRATIONS_PACKAGE}.
   */
  public PortalDatabaseMigrator(ContentLoader contentLoader) {
    this.contentLoader = contentLoader;
  }

  @Override
  public @Nullable SchemaVersion getCurrentVersion(
      @NotNull ConnectionProvider connectionProvider) throws SQLException {
    // Must run before getStoredVersion, which dereferences database.
    init(connectionProvider);
    // Yields null when neither a legacy nor a latest version is stored.
    return Optional.ofNullable(getStoredVersion())
        .map(DatabaseVersionAdapter::new)
        .orElse(null);
  }

  @Override
  public @NotNull SchemaVersion getTargetVersion() {
    // Needs no connection, because latestVersion is fixed when the scanner is built.
    return new DatabaseVersionAdapter(latestVersion);
  }

  @Override
  public @NotNull SchemaVersion migrate(
      @NotNull ConnectionProvider connectionProvider) throws SQLException {
    init(connectionProvider);
    final DatabaseVersion version = migrate();
    return new DatabaseVersionAdapter(version);
  }

  private void init(@NotNull ConnectionProvider connectionProvider) throws SQLException {
    // Only the first provider is used. A different provider passed in a later call is ignored, and
    // the existing connection is kept.
    if (connection == null) {
      connection = connectionProvider.getConnection();
      database = new JooqDatabaseImpl(new JooqConfig(connection));
      // Registers the connection and database with the scanner's argument provider, so scanned
      // migration methods can be handed these objects.
      migrationScanner.getArgumentProvider().putAll(connection, database);
    }
  }

  /**
   * Обновляет базу данных до последней версии. Если версии схемы нет, то сохраняется
   * последняя известная версия. Иначе выполняется миграция с сохранённой версии.
   *
   * @return результирующая версия.
   * @throws SQLException ошибка миграции.
   */
  private @NotNull DatabaseVersion migrate() throws SQLException {
    final DatabaseVersion storedVersion = getStoredVersion();
    // No stored version: the schema is stamped as latest and nothing is migrated.
    if (storedVersion == null) {
      setSchemaVersion(latestVersion);
      logger.info("Set schema version to " + latestVersion);
      return latestVersion;
    }
    // Legacy-версию сначала доводим до последней legacy-версии.
    final DatabaseVersion upgradeFrom;
    if (storedVersion.isLegacy()) {
      upgradeFrom = migrateFromLegacy(storedVersion);
    } else {
      upgradeFrom = storedVersion;
    }
    // Runs even after a legacy upgrade and continues from LEGACY, so a legacy database goes on
    // through every scanned migration.
    return migrateFrom(upgradeFrom);
  }

  /**
   * Ищет версию базы данных. Legacy-версия имеет приоритет над latest.
   *
   * @return версия.
   */
  private @Nullable DatabaseVersion getStoredVersion() {
    // Calls getVersion twice. The result is null only if both the legacy and the latest lookups
    // return null.
    return Optional.ofNullable(database.getVersion().getLegacy())
        .orElseGet(() -> database.getVersion().getLatest());
  }

  private @NotNull DatabaseVersion migrateFromLegacy(
      @NotNull DatabaseVersion fromVersion) throws SQLException {
    logger.info("Migrating from legacy version %s", fromVersion);
    DatabaseVersion targetVersion = DatabaseVersion.LEGACY;
    // Only a version before LEGACY needs the legacy chain. A version equal to LEGACY skips
    // straight to returning LEGACY.
    if (fromVersion.isBefore(targetVersion)) {
      logger.info("Starting incremental upgrade %s -> %s", fromVersion, targetVersion);
      // Auto-commit is switched off so the chain's own commits control durability, and the finally
      // block restores the caller's setting.
      boolean autoCommit = connection.getAutoCommit();
      connection.setAutoCommit(false);
      DatabaseVersion newVersion;
      try {
        newVersion = migrateLegacyInternal(fromVersion);
      } catch (Exception e) {
        // migrateLegacyInternal commits after each step that changes the version. A rollback here
        // therefore only undoes work since the last successful step, and earlier steps stay
        // applied.
        connection.rollback();
        throw e;
      } finally {
        connection.setAutoCommit(autoCommit);
      }
      // The chain can finish below LEGACY when no listed migration moves the version further. The
      // steps already committed remain, and the upgrade is then refused.
      if (!newVersion.equals(targetVersion)) {
        String warn = "Database has been upgraded to version " + newVersion +
            ", but the latest version is " +
            targetVersion;
        throw new UpgradeImpossibleException(warn);
      }
      return newVersion;
    } else {
      logger.info("Migration completed");
      return targetVersion;
    }
  }

  /**
   * Обновляет базу данных из известной последней версии исходного состояния до последней
   * версии в текущем продукте.
   *
   * @param fromVersion исходная версия.
   * @return результирующая версия.
   * @throws SQLException ошибка подключения к БД.
   */
  private @NotNull DatabaseVersion migrateFrom(@NotNull DatabaseVersion fromVersion)
      throws SQLException {
    logger.info("Migrating from version %s", fromVersion);
    // Legacy versions skip this check. A non-legacy stored version newer than every scanned
    // migration, such as 1.19.0 against a latest of 1.18.4, aborts the run.
    if (!fromVersion.isLegacy() && fromVersion.isAfter(latestVersion)) {
      String warn = "Current database version " + fromVersion +
          " is bigger than the latest migration version " +
          latestVersion;
      throw new MigrationException(warn);
    } else if (!fromVersion.equals(latestVersion)) {
      logger.info("Starting incremental upgrade %s -> %s", fromVersion, latestVersion);
    }

    // If the scanner returns no migrations, the method returns fromVersion unchanged.
    DatabaseVersion upgradedVersion = fromVersion;

    // Каждая миграция применяется и фиксируется в отдельной транзакции.
    boolean autoCommit = connection.getAutoCommit();
    connection.setAutoCommit(false);
    try {
      List<MigrationScanner.InvokableMigration> migrations = migrationScanner.getMigrations(fromVersion);
      for (MigrationScanner.InvokableMigration migration : migrations) {
        // Captured before apply so the error message names the step that failed.
        final DatabaseVersion from = upgradedVersion;
        final DatabaseVersion to = migration.getTargetVersion();
        try {
          // Applying the migration and recording its version share one transaction, so the commit
          // makes both durable together and a rollback discards both.
          upgradedVersion = migration.apply();
          setSchemaVersion(upgradedVersion);
          logger.info(" - upgraded to version %s: \"%s\"", upgradedVersion, upgradedVersion.getDescription());
          connection.commit();
        } catch (Exception e) {
          connection.rollback();
          // Rolls back only the failing migration. Earlier migrations stay committed along with
          // their recorded versions.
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
    // List order matters: each migration receives the version produced by the one before it as a
    // plain int value.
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
        new SchemaV37Migration(connection, contentLoader),
        new SchemaV38Migration(connection),
        new SchemaV39Migration(connection, contentLoader),
        new SchemaV40Migration(connection, contentLoader),
        new SchemaV42Migration(connection, contentLoader));
    DatabaseVersion upgradedVersion = fromVersion;
    for (MigrationLegacy migration : migrations) {
      // Each upgrade call returns a version value, and that value is wrapped back into a
      // DatabaseVersion for comparison.
      DatabaseVersion currentVersion = new DatabaseVersion(
          migration.upgrade(upgradedVersion.value()));
      // A migration that returns the value it was given counts as not applicable and is neither
      // recorded nor committed. For example, starting at 27, any step that returns 27 leaves the
      // version at 27 and writes nothing.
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
    // Legacy versions go to the legacy slot and all others to the latest slot, matching the order
    // in which getStoredVersion reads them back.
    if (version.isLegacy()) {
      database.getVersion().setLegacy(version);
    } else {
      database.getVersion().putLatest(version);
    }
  }

  /**
   * Обёртка версии базы данных как версии схемы SpringBoot.
   */
  public static class DatabaseVersionAdapter extends DatabaseVersion implements SchemaVersion {

    /**
     * Copies major, minor, patch and the description, so the adapter compares and prints like the
     * wrapped version.
     */
    DatabaseVersionAdapter(DatabaseVersion version) {
      super(version.getMajor(), version.getMinor(), version.getPatch());
      this.setDescription(version.getDescription());
    }

    @Override
    public @NotNull String getValue() {
      // The schema version string is the DatabaseVersion text form.
      return toString();
    }
  }
}
