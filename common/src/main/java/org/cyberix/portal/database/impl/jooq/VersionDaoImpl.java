package org.cyberix.portal.database.impl.jooq;

import org.cyberix.portal.database.DatabaseVersion;
import org.cyberix.portal.database.dao.DatabaseVersionDao;
import org.cyberix.portal.database.impl.jooq.generated.tables.Version;
import org.cyberix.portal.database.impl.jooq.generated.tables.records.VersionRecord;
import org.jetbrains.annotations.Nullable;
import org.jooq.DSLContext;

/**
 * Versions are rows of the version table. A migration version is stored as "1.18.0" with its
 * description; a legacy version as its bare number. Only the value column is used for the legacy
 * one, since the version table of a legacy database has another shape.
 */
public class VersionDaoImpl implements DatabaseVersionDao {

    private static final Version VERSION = Version.VERSION;

    private final DSLContext context;

    public VersionDaoImpl(DSLContext context) {
        this.context = context;
    }

    @Override
    @Nullable
    public DatabaseVersion getLatest() {
        // The row installed last, not the greatest value.
        VersionRecord record = context
                .selectFrom(VERSION)
                .where(VERSION.VALUE.contains("."))
                .orderBy(VERSION.INSTALLED_RANK.desc())
                .limit(1)
                .fetchOne();
        if (record == null) {
            return null;
        }
        DatabaseVersion version = DatabaseVersion.parse(record.getValue());
        version.setDescription(record.getDescription());
        return version;
    }

    @Override
    public void putLatest(DatabaseVersion version) {
        context
                .insertInto(VERSION, VERSION.VALUE, VERSION.DESCRIPTION)
                .values(version.toString(), version.getDescription())
                .onDuplicateKeyUpdate()
                .set(VERSION.DESCRIPTION, version.getDescription())
                .execute();
    }

    @Override
    @Nullable
    public DatabaseVersion getLegacy() {
        return context
                .select(VERSION.VALUE)
                .from(VERSION)
                .where(VERSION.VALUE.notContains("."))
                .fetch(VERSION.VALUE)
                .stream()
                .map(DatabaseVersion::parse)
                .max(DatabaseVersion::compareTo)
                .orElse(null);
    }

    @Override
    public void setLegacy(DatabaseVersion version) {
        // One legacy version is kept: the new one replaces the old.
        context
                .deleteFrom(VERSION)
                .where(VERSION.VALUE.notContains("."))
                .execute();
        context
                .insertInto(VERSION, VERSION.VALUE)
                .values(version.toString())
                .execute();
    }
}
