package org.cyberix.portal.database.dao;

import org.cyberix.portal.database.DatabaseVersion;
import org.jetbrains.annotations.Nullable;

/**
 * Версия схемы, записанная в базе данных.
 */
public interface DatabaseVersionDao {

    /**
     * The version recorded last by the migrations, or null when none is recorded.
     */
    @Nullable
    DatabaseVersion getLatest();

    /**
     * Records a version reached by a migration, with its description.
     */
    void putLatest(DatabaseVersion version);

    /**
     * The legacy version of a database not yet moved to the migrations, or null.
     */
    @Nullable
    DatabaseVersion getLegacy();

    void setLegacy(DatabaseVersion version);
}
