/*
 * Spring configuration that wires the portal's shared services: the schema migrator, content
 * loading and video processing, the Spar and Smart factories, the transaction manager, the portal
 * database and the named-cache manager. The data source is wrapped so that its connections join
 * Spring transactions, and the portal database is built on jOOQ and optionally wrapped in a
 * Caffeine caching layer according to the database config. Several beans exist only under the
 * default profile.
 */
package org.cyberix.portal.commons;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.time.Duration;

import javax.sql.DataSource;

import org.cyberix.portal.cache.CacheManager;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.impl.caffeine.CacheConfig;
import org.cyberix.portal.database.impl.caffeine.CaffeineDatabaseImpl;
import org.cyberix.portal.database.impl.jooq.JooqConfig;
import org.cyberix.portal.database.impl.jooq.JooqDatabaseImpl;
import org.cyberix.portal.management.content.ContentLoader;
import org.cyberix.portal.management.content.MediaProcessor;
import org.cyberix.portal.management.content.PortalDatabaseInitializer;
import org.cyberix.portal.management.content.video.FfmpegVideoProcessor;
import org.cyberix.portal.management.content.video.VideoProcessor;
import org.cyberix.portal.management.database.PortalDatabaseMigrator;
import org.cyberix.portal.objectpool.smart.DefaultSmartFactory;
import org.cyberix.portal.objectpool.smart.SmartFactory;
import org.cyberix.portal.objectpool.spar.DefaultSparFactory;
import org.cyberix.portal.objectpool.spar.SparFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Profile;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.TransactionAwareDataSourceProxy;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * Scans every package under org.cyberix.portal; Spring's own DataSource auto-configuration is
 * switched off, so no DataSource is created for it here.
 */
@Configuration
@ComponentScan(basePackages = "org.cyberix.portal")
@EnableTransactionManagement(proxyTargetClass = true)
@EnableAutoConfiguration(exclude = DataSourceAutoConfiguration.class)
public class CommonsConfiguration {

    /**
     * Spring beans are singletons by default, so the migrator and the database initializer share
     * one ContentLoader.
     */
    @Bean
    public PortalDatabaseMigrator migrator(ContentLoader contentLoader) {
        return new PortalDatabaseMigrator(contentLoader);
    }

    /**
     * Spring calls initialize on the factory after constructing it, before handing it to other
     * beans.
     */
    @Bean(initMethod = "initialize")
    @Profile("default")
    public SparFactory getSparFactory(PortalDatabase portalDatabase) {
        return new DefaultSparFactory(portalDatabase);
    }

    @Bean(initMethod = "initialize")
    @Profile("default")
    public SmartFactory getSmartFactory(PortalDatabase portalDatabase) {
        return new DefaultSmartFactory(portalDatabase);
    }

    /**
     * Needs a VideoProcessor bean; this class defines one only under the default profile.
     */
    @Bean
    public ContentLoader getContentLoader(VideoProcessor videoProcessor) {
        return new ContentLoader(videoProcessor);
    }

    @Bean
    public PortalDatabaseInitializer databaseInitializer(ContentLoader contentLoader) {
        return new PortalDatabaseInitializer(contentLoader);
    }

    @Bean
    public PlatformTransactionManager transactionManager(DataSource dataSource) {
        return new DataSourceTransactionManager(dataSource);
    }

    @Bean
    @Profile("default")
    public VideoProcessor getVideoProcessor() {
        return new FfmpegVideoProcessor();
    }


    @Primary
    @Bean
    public DataSource mainDataSource(DataSource dataSource) {
        return new TransactionAwareDataSourceProxy(dataSource);
    }

    @Bean
    public PortalDatabase mainDatabase(@Value("${database}") Config config, DataSource dataSource, PlatformTransactionManager transactionManager) throws SQLException {
        // Math.toIntExact throws ArithmeticException for sizes over Integer.MAX_VALUE bytes;
        // "64K", for example, gives 65536.
        final int writeChunkSize = Math.toIntExact(config.getMemorySize("resources.writeChunkSize").toBytes());
        final int readChunkSize = Math.toIntExact(config.getMemorySize("resources.readChunkSize").toBytes());
        final JooqConfig jooqConfig = new JooqConfig(dataSource)
                .setResourceWriteChunkSize(writeChunkSize)
                .setResourceReadChunkSize(readChunkSize)
                .setTransactionManager(transactionManager);
        final JooqDatabaseImpl jooqDatabase = new JooqDatabaseImpl(jooqConfig);
        final Config cacheConfig = config.getConfig("cache");
        // With caching enabled, the jOOQ database sits behind a Caffeine cache limited by entry
        // count, resource bytes and expiry time; otherwise the jOOQ database is returned as is.
        if (cacheConfig.getBoolean("enabled")) {
            final int maxEntries = cacheConfig.getInt("maxEntries");
            final int maxResourceBytes = Math.toIntExact(cacheConfig.getBytes("maxResourceBytes"));
            final Duration expireTime = cacheConfig.getDuration("expireTime");
            final CacheConfig caffeineConfig = new CacheConfig(maxEntries, maxResourceBytes, expireTime);
            return new CaffeineDatabaseImpl(jooqDatabase, caffeineConfig);
        } else {
            return jooqDatabase;
        }
    }

    @Bean
    public CacheManager getCacheManager() throws IOException {
        // Reads caffeine.conf from the classpath as UTF-8; each top-level block becomes one named
        // cache in CacheManager.
        final Resource resource = new ClassPathResource("caffeine.conf");
        Config cacheConfig = ConfigFactory.parseReader(
                new InputStreamReader(
                        resource.getInputStream(),
                        StandardCharsets.UTF_8
                )
        );
        return new CacheManager(cacheConfig);
    }

    @Bean
    public MediaProcessor mediaProcessor(PortalDatabase portalDatabase) {
        return new MediaProcessor(portalDatabase);
    }

}
