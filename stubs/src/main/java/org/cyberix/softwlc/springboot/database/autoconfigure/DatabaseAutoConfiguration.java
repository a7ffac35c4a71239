package org.cyberix.softwlc.springboot.database.autoconfigure;

import com.typesafe.config.Config;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.softwlc.springboot.database.SchemaInitializer;
import org.cyberix.softwlc.springboot.database.SchemaMigrator;
import org.cyberix.softwlc.springboot.database.SchemaVersionProvider;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.support.EncodedResource;
import org.springframework.jdbc.datasource.init.ScriptUtils;

/**
 * Stand-in for the maker's Spring Boot database support. Builds the program's DataSource (a
 * HikariCP pool) from the {@code database} block of the config ({@code url}, {@code user},
 * {@code password}, optional {@code maxPoolSize}) and, before handing it out, prepares the
 * database: an empty one gets its tables from the classpath file {@code database/schema.sql}, then
 * the {@link SchemaMigrator} beans run, then the {@link SchemaInitializer} beans.
 */
@Configuration(proxyBeanMethods = false)
@AutoConfigureBefore(DataSourceAutoConfiguration.class)
public class DatabaseAutoConfiguration {

    private static final Logger logger = LogManager.getFormatterLogger(DatabaseAutoConfiguration.class);

    static final String SCHEMA_RESOURCE = "database/schema.sql";

    @Bean
    public HikariDataSource dataSource(@Value("${database}") Config config,
                                       ObjectProvider<SchemaMigrator> migrators,
                                       ObjectProvider<SchemaInitializer> initializers) throws SQLException {
        HikariConfig hikariConfig = new HikariConfig();
        hikariConfig.setPoolName("portal-db");
        hikariConfig.setJdbcUrl(config.getString("url"));
        hikariConfig.setUsername(config.getString("user"));
        hikariConfig.setPassword(config.getString("password"));
        if (config.hasPath("maxPoolSize")) {
            hikariConfig.setMaximumPoolSize(config.getInt("maxPoolSize"));
        }
        HikariDataSource dataSource = new HikariDataSource(hikariConfig);
        try {
            prepare(dataSource, migrators.orderedStream().collect(Collectors.toList()),
                    initializers.orderedStream().collect(Collectors.toList()));
        } catch (SQLException | RuntimeException e) {
            dataSource.close();
            throw e;
        }
        return dataSource;
    }

    private static void prepare(HikariDataSource dataSource, List<SchemaMigrator> migrators,
                                List<SchemaInitializer> initializers) throws SQLException {
        List<Connection> opened = new ArrayList<>();
        ConnectionProvider connections = () -> {
            Connection connection = dataSource.getConnection();
            opened.add(connection);
            return connection;
        };
        try {
            createTablesIfEmpty(connections.getConnection());
            for (SchemaMigrator migrator : migrators) {
                if (migrator instanceof SchemaVersionProvider) {
                    SchemaVersionProvider versions = (SchemaVersionProvider) migrator;
                    logger.info("Database schema version %s, program expects %s",
                            versions.getCurrentVersion(connections), versions.getTargetVersion().getValue());
                }
                logger.info("Database schema migrated to %s", migrator.migrate(connections).getValue());
            }
            for (SchemaInitializer initializer : initializers) {
                initializer.initialize(connections);
            }
        } finally {
            for (Connection connection : opened) {
                connection.close();
            }
        }
    }

    private static void createTablesIfEmpty(Connection connection) throws SQLException {
        try (ResultSet tables = connection.getMetaData()
                .getTables(connection.getCatalog(), null, "%", new String[] {"TABLE"})) {
            if (tables.next()) {
                return;
            }
        }
        logger.info("Database has no tables: creating them from %s", SCHEMA_RESOURCE);
        ScriptUtils.executeSqlScript(connection,
                new EncodedResource(new ClassPathResource(SCHEMA_RESOURCE), StandardCharsets.UTF_8),
                false, false, new String[] {"--", "#"}, ScriptUtils.DEFAULT_STATEMENT_SEPARATOR,
                ScriptUtils.DEFAULT_BLOCK_COMMENT_START_DELIMITER, ScriptUtils.DEFAULT_BLOCK_COMMENT_END_DELIMITER);
    }
}
