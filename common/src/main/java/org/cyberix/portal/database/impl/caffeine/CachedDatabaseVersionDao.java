/*
 * Wraps a version DAO and keeps the latest version in one volatile field. The field is read from
 * the backend on first use and dropped after putLatest or invalidateCache; the legacy version is
 * always read from and written to the backend.
 */
package org.cyberix.portal.database.impl.caffeine;

import org.cyberix.portal.database.DatabaseVersion;
import org.cyberix.portal.database.dao.CachedDao;
import org.cyberix.portal.database.dao.DatabaseVersionDao;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps the latest version once read; the version changes only through the migrations.
 */
public class CachedDatabaseVersionDao implements DatabaseVersionDao, CachedDao {

    private final DatabaseVersionDao backend;
    /**
     * Null means the latest version has not been read yet. A box holding null means the backend
     * had no version, so that answer is kept too.
     */
    @Nullable
    private volatile Box<DatabaseVersion> latest;

    CachedDatabaseVersionDao(DatabaseVersionDao backend) {
        this.backend = backend;
    }

    @Override
    @Nullable
    public DatabaseVersion getLatest() {
        Box<DatabaseVersion> box = latest;
        // Two threads that both see null may each read the backend; the last assignment wins.
        if (box == null) {
            box = Box.of(backend.getLatest());
            latest = box;
        }
        return box.unbox();
    }

    @Override
    public void putLatest(DatabaseVersion version) {
        backend.putLatest(version);
        latest = null;
    }

    @Override
    @Nullable
    public DatabaseVersion getLegacy() {
        return backend.getLegacy();
    }

    @Override
    public void setLegacy(DatabaseVersion version) {
        backend.setLegacy(version);
    }

    @Override
    public void invalidateCache() {
        latest = null;
    }
}
