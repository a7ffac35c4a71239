/*
 * Uses the ffmpeg and ffprobe command-line tools to read a video's size and duration and to render
 * one scaled frame as PNG bytes. The constructor sets up both tools and an executor. If an
 * IOException stops that setup, a field stays null and isAvailable turns false. Both public
 * operations then throw IllegalStateException through checkAvailable, while construction itself
 * still succeeds.
 */
package org.cyberix.portal.management.content.video;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import net.bramp.ffmpeg.FFmpeg;
import net.bramp.ffmpeg.FFmpegExecutor;
import net.bramp.ffmpeg.FFprobe;
import net.bramp.ffmpeg.builder.FFmpegBuilder;
import net.bramp.ffmpeg.probe.FFmpegFormat;
import net.bramp.ffmpeg.probe.FFmpegProbeResult;
import net.bramp.ffmpeg.probe.FFmpegStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.core.resource.MetaData;
import org.jetbrains.annotations.NotNull;

public class FfmpegVideoProcessor implements VideoProcessor {

    private static final Logger logger = LogManager.getFormatterLogger();

    private FFmpeg ffmpeg;
    private FFprobe ffprobe;
    private FFmpegExecutor executor;

    /**
     * Catches only IOException, so missing binaries don't fail construction; any field left null
     * is what marks the processor unavailable.
     */
    public FfmpegVideoProcessor() {
        try {
            ffmpeg = new FFmpeg();
            ffprobe = new FFprobe();
            executor = new FFmpegExecutor(ffmpeg, ffprobe);

            logger.info("FFMPEG video processor initialized (FFMPEG version: %s)",
                    ffmpeg.version());
        } catch (IOException e) {
            logger.error("Failed to initialize FFMPEG video processor, video processing will be unavailable",
                    e);
        }
    }

    @Override
    public @NotNull MetaData getMetaData(@NotNull Path path) {
        checkAvailable();
        try {
            FFmpegProbeResult result = ffprobe.probe(path.toString());
            FFmpegFormat   format = result.getFormat();
            // Width and height come from the first stream in the probe result; a result with no
            // streams makes get(0) throw IndexOutOfBoundsException, which is not wrapped.
            FFmpegStream   stream = result.getStreams().get(0);

            // Duration is rounded up to whole seconds: 12.3 s becomes 13, and exactly 12.0 stays
            // 12.
            return MetaData.forVideo(stream.width, stream.height, (int) Math.ceil(format.duration));
        } catch (IOException e) {
            throw new RuntimeException("Failed to probe video metadata", e);
        }
    }

    @Override
    public @NotNull byte[] createPreview(@NotNull Path     path,
                                            @NotNull Duration frameOffset,
                                            int               width,
                                            int               height) {
        checkAvailable();
        Path tempOutPath = null;
        try {
            // createTempFile already creates the file, which is why overrideOutputFiles(true) is
            // set below so ffmpeg may write over it.
            tempOutPath = Files.createTempFile(null, ".png");
            // Scales the frame to fit inside width by height while keeping its aspect ratio: a
            // 1920x1080 video with a 320x320 box gives a 320x180 image.
            String filter = String
                    .format("scale=%d:%d:force_original_aspect_ratio=decrease", width, height);

            FFmpegBuilder builder = new FFmpegBuilder()
                    .setVerbosity(FFmpegBuilder.Verbosity.ERROR)
                    .setInput(path.toString())
                    .setStartOffset(frameOffset.toMillis(), TimeUnit.MILLISECONDS)
                    .overrideOutputFiles(true)
                    .addOutput(tempOutPath.toString())
                    .setFrames(1)
                    .setVideoFilter(filter)
                    .done();

            executor.createJob(builder).run();
            return Files.readAllBytes(tempOutPath);
        } catch (IOException e) {
            throw new RuntimeException("Failed to generate video preview", e);
        } finally {
            // Deletes the temp file on success and failure alike; the null check covers the case
            // where createTempFile itself threw.
            if (tempOutPath != null && Files.exists(tempOutPath)) {
                FileUtils.deleteQuietly(tempOutPath.toFile());
            }
        }
    }

    @Override
    public boolean isAvailable() {
        return ObjectUtils.allNotNull(ffmpeg, ffprobe, executor);
    }

    private void checkAvailable() {
        if (!isAvailable()) {
            throw new IllegalStateException("FFMPEG is unavailable");
        }
    }

}
