package org.cyberix.portal.management.content.video;

import java.nio.file.Path;
import java.time.Duration;

import org.cyberix.portal.core.resource.MetaData;
import org.jetbrains.annotations.NotNull;

/**
 * Extracts metadata and preview images from video files.
 */
public interface VideoProcessor {

    /**
     * Returns the video metadata of specified file
     *
     * @param path Path to the video file
     * @return Video metadata
     */
    @NotNull
    MetaData getMetaData(@NotNull Path path);

    /**
     * Generates a video preview image (PNG encoded) based on specified video file
     *
     * @param path   Path to the video file
     * @param offset Frame offset
     * @param width  Image width
     * @param height Image height
     * @return Generated preview
     */
    @NotNull
    byte[] createPreview(@NotNull Path path,
                         @NotNull Duration offset,
                         int width,
                         int height);

    /**
     * @return True, if the video processing is available
     */
    default boolean isAvailable() {
        // Implementations whose setup can fail should override this. Callers use it to avoid
        // IllegalStateException.
        return true;
    }

}
