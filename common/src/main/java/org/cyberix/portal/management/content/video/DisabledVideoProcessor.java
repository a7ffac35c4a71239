/*
 * Video processor that does no work: metadata lookup yields null, preview creation yields an empty
 * byte array, and availability comes from the interface default.
 */
package org.cyberix.portal.management.content.video;

import java.nio.file.Path;
import java.time.Duration;

import org.cyberix.portal.core.resource.MetaData;
import org.jetbrains.annotations.NotNull;

/**
 * Отключённый обработчик видео, который может использоваться там, где не нужен
 * реально работающий обработчик.
 */
public class DisabledVideoProcessor implements VideoProcessor {

  @Override
  public @NotNull MetaData getMetaData(@NotNull Path video) {
    return null;
  }

  @Override
  public @NotNull byte[] createPreview(
      @NotNull Path source, @NotNull Duration frameOffset, int width, int height) {
    return new byte[0];
  }

  @Override
  public boolean isAvailable() {
    // Defers to the interface's default availability answer instead of fixing its own.
    return VideoProcessor.super.isAvailable();
  }
}
