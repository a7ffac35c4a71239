/*
 * Builds one Caffeine cache per top-level key of a HOCON config and keeps them in a name-keyed
 * registry, alongside each cache's own config block. Every cache is built through configureCache,
 * which maps the optional keys maxSize, maxWeight, timeToLive and timeToIdle onto builder settings
 * and always turns on statistics. The two-argument getCache rebuilds a named cache from its stored
 * block with a removal listener and swaps it into the registry, so later lookups see the new
 * instance.
 */
package org.cyberix.portal.cache;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.RemovalListener;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigMemorySize;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.ehcache.sizeof.SizeOf;
import org.ehcache.sizeof.impl.AgentSizeOf;
import org.ehcache.sizeof.impl.ReflectionSizeOf;
import org.ehcache.sizeof.impl.UnsafeSizeOf;
import org.jetbrains.annotations.NotNull;

public class CacheManager {

    private static final Logger logger = LogManager.getFormatterLogger();

    /**
     * Raw Cache type because each cache's key and value types are chosen by the caller of
     * getCache.
     */
    private final Map<String, Cache> cacheRegistry = new HashMap<>();
    private final Map<String, Config> configRegistry = new HashMap<>();
    /**
     * Field initializers run before the constructor body, so the weigher lambdas built there
     * already see a ready SizeOf.
     */
    private final SizeOf sizeOf = obtainSizeOf();

    public CacheManager(final Config config) {
        Objects.requireNonNull(config, "Caffeine configuration is null");
        // Each top-level key must hold an object, since getConfig on that key fails for a plain
        // value.
        config.root().forEach((name, conf) -> {
            cacheRegistry.put(name, createCache(config.getConfig(name)));
            configRegistry.put(name, config.getConfig(name));
        });
    }

    /**
     * Получить кэш
     *
     * @param name - имя кэша, определенное в конфигурации
     * @return - cache
     * @throws NullPointerException - если кэш не сконфигурирован
     */
    public <K, V> Cache<K, V> getCache(final String name) throws NullPointerException {
        // An unknown name yields null from the map, which becomes a NullPointerException carrying
        // the cache name.
        return Objects.requireNonNull(cacheRegistry.get(name), "Configuration missing for cache " + name);
    }

    private Cache createCache(final Config config) {
        return configureCache(config).build();
    }

    /**
     * Переконфигурировать кэш на основе конфига с указанным слушателем удаления,
     * прежний экземпляр кэша в реестре заменяется новым
     *
     * @param name            - имя кэша, который нужно переконфигурировать
     * @param removalListener - слушатель удаления элементов из кэша
     * @param <K>             - тип ключа
     * @param <V>             - тип значения
     * @return - сконфигурированный экземпляр кэша
     */
    public <K, V> Cache<K, V> getCache(final String name, final RemovalListener<? super K, ? super V> removalListener) {
        // For a name absent from the constructor config this is null, and configureCache then
        // fails on hasPath.
        final Config config = configRegistry.get(name);
        final Caffeine<Object, Object> builder = configureCache(config);
        builder.removalListener(removalListener);
        // The new cache starts empty; entries of the instance it replaces are not copied over.
        final Cache cache = builder.build();
        cacheRegistry.put(name, cache);
        return cache;
    }

    /**
     * Получить все зарегистрированные кэши
     *
     * @return - неизменяемый мап: имя кэша -> кэш
     */
    @NotNull
    public Map<String, Cache> getAll() {
        // A read-only view of the live map, so a cache replaced later by getCache with a listener
        // shows up here.
        return Collections.unmodifiableMap(cacheRegistry);
    }

    private Caffeine<Object, Object> configureCache(final Config config) {
        final Caffeine<Object, Object> builder = Caffeine.newBuilder();
        // Caffeine rejects a builder given both a maximum size and a maximum weight, so a cache
        // block should set only one of maxSize and maxWeight.
        if (config.hasPath("maxSize")) {
            final int size = config.getInt("maxSize");
            builder.maximumSize(size);
        }
        if (config.hasPath("maxWeight")) {
            final ConfigMemorySize maxWeight = config.getMemorySize("maxWeight");
            // A weight such as "64M" becomes 67108864 bytes, and each value is weighed by its deep
            // object size.
            builder.maximumWeight(maxWeight.toBytes())
                    .weigher((key, value) -> (int) sizeOf.deepSizeOf(value));
        }
        if (config.hasPath("timeToLive")) {
            final Duration timeToLive = config.getDuration("timeToLive");
            builder.expireAfterWrite(timeToLive);
        }
        if (config.hasPath("timeToIdle")) {
            final Duration timeToIdle = config.getDuration("timeToIdle");
            builder.expireAfterAccess(timeToIdle);
        }
        // Lets callers read hit and miss counts through the cache's stats.
        builder.recordStats();
        return builder;
    }

    @NotNull
    private SizeOf obtainSizeOf() {
        SizeOf sizeOf;
        try {
            // Tries the agent-based sizer first, then Unsafe, then reflection, logging each
            // failure and the sizer finally used.
            sizeOf = new AgentSizeOf();
        } catch (final Exception e1) {
            logger.warn("Failed to obtain AgentSizeOf: " + e1.getMessage());
            try {
                sizeOf = new UnsafeSizeOf();
            } catch (final Exception e2) {
                logger.warn("Failed to obtain UnsafeSizeOf: " + e2.getMessage());
                sizeOf = new ReflectionSizeOf();
            }
        }
        logger.info("Using " + sizeOf.getClass().getSimpleName());
        return sizeOf;
    }

}
