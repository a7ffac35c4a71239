package org.cyberix.portal.database.impl.jooq;

import java.sql.Connection;

import javax.sql.DataSource;

import org.jooq.Configuration;
import org.jooq.SQLDialect;
import org.jooq.conf.Settings;
import org.jooq.impl.DefaultConfiguration;
import org.springframework.boot.autoconfigure.jooq.SpringTransactionProvider;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Настройки jOOQ для JooqDatabaseImpl: where the connections come from, how transactions run and
 * the chunk sizes of resource contents. SQL is rendered for MySQL/MariaDB and without the schema
 * of the generated classes, so the tables of the connected database are used.
 */
public class JooqConfig {

    private final Configuration configuration;
    private int writeChunkSize;
    private int readChunkSize;

    /**
     * Each statement takes a connection from the data source; transactions run on the connection
     * the data source gives once a transaction manager is set, and else on its own connection.
     */
    public JooqConfig(DataSource dataSource) {
        this.configuration = createConfiguration().set(dataSource);
    }

    /**
     * Every statement runs on the given connection, which stays open.
     */
    public JooqConfig(Connection connection) {
        this.configuration = createConfiguration().set(connection);
    }

    private static Configuration createConfiguration() {
        return new DefaultConfiguration()
                .set(SQLDialect.MYSQL)
                .set(new Settings().withRenderSchema(false));
    }

    /**
     * Lets the DAOs' transactions join and run as transactions of the given Spring manager.
     */
    public JooqConfig setTransactionManager(PlatformTransactionManager transactionManager) {
        configuration.set(new SpringTransactionProvider(transactionManager));
        return this;
    }

    /**
     * Size of the chunks new resource contents are stored in; 0 keeps the DAO's default.
     */
    public JooqConfig setResourceWriteChunkSize(int writeChunkSize) {
        this.writeChunkSize = writeChunkSize;
        return this;
    }

    /**
     * Size of the pieces resource contents are read in; 0 keeps the DAO's default.
     */
    public JooqConfig setResourceReadChunkSize(int readChunkSize) {
        this.readChunkSize = readChunkSize;
        return this;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public int getWriteChunkSize() {
        return writeChunkSize;
    }

    public int getReadChunkSize() {
        return readChunkSize;
    }
}
