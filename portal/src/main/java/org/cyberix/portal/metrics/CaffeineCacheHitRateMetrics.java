/*
 * Publishes one Caffeine cache's hit rate as a Micrometer gauge named cache.hitRate and tagged
 * with the cache name; bindTo registers it against the cache.
 */
package org.cyberix.portal.metrics;

import com.github.benmanes.caffeine.cache.Cache;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.binder.MeterBinder;

import java.lang.ref.WeakReference;

import org.jetbrains.annotations.NotNull;

class CaffeineCacheHitRateMetrics implements MeterBinder {

  /**
   * Held weakly so this binder does not keep the cache alive.
   */
  private final WeakReference<Cache<?, ?>> cache;
  private final Iterable<Tag> tags;

  CaffeineCacheHitRateMetrics(@NotNull Cache<?, ?> cache,
                              @NotNull String cacheName) {
    this.tags = Tags.of("cache", cacheName);
    this.cache = new WeakReference<>(cache);
  }

  @Override
  public void bindTo(@NotNull MeterRegistry registry) {
    // Each gauge read calls stats().hitRate(), so the value tracks the live statistics.
    Gauge.builder("cache.hitRate", this.cache.get(), c -> c.stats().hitRate())
        .tags(tags)
        .description("The cache hit rate")
        .register(registry);
  }
}
