/*
 * Generates preview images for stored resources, either on demand through the static createPreview
 * or in the background for queued resources. createPreviewAsync puts a resource on a bounded queue
 * and wakes a single worker thread. The worker reads the resource content from the DAO, builds the
 * preview and saves it back through setPreview. awaitGenerated lets a caller block on a latch
 * until the worker finishes a queued resource. The queue, the orders map and queueLocker are
 * shared between callers and the worker, and preDestroy must be called to stop the thread and
 * release any callers still waiting.
 */
package org.cyberix.portal.management.content;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import javax.annotation.PreDestroy;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.core.Resource;
import org.cyberix.portal.core.resource.ContentSource;
import org.cyberix.portal.core.resource.MetaData;
import org.cyberix.portal.core.resource.MimeType;
import org.cyberix.portal.core.resource.MimeTypes;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.ResourcesDao;
import org.cyberix.portal.management.content.video.FfmpegVideoProcessor;
import org.cyberix.portal.management.content.video.VideoProcessor;
import org.imgscalr.Scalr;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/*
 * Класс обработчик изображений ресурсов
 * Обеспечивает для ресурса:
 * - генерацию/обновление превью
 */
public class MediaProcessor {
    private static final Logger logger = LogManager.getFormatterLogger(MediaProcessor.class);
    /**
     * Only MP4 counts as a supported video in isSupportedMediaType, although isVideo accepts any
     * video subtype.
     */
    private static final List<MimeType> SUPPORTED_VIDEO_TYPES = Collections.singletonList(MimeTypes.VIDEO_MP4);
    /**
     * The only types createPreview will handle; anything else gives null or an
     * IllegalArgumentException in createPreviewAsync.
     */
    private static final List<MimeType> PREVIEW_ALLOWED_TYPES = Arrays.asList(MimeTypes.IMAGE_JPEG, MimeTypes.IMAGE_PNG, MimeTypes.IMAGE_GIF, MimeTypes.VIDEO_MP4);
    public static final int PREVIEW_WIDTH = 640;
    public static final int PREVIEW_HEIGHT = 480;
    public static final List<Integer> ALLOWED_RESOLUTIONS = Arrays.asList(480, 720, 1080, 1440);
    /**
     * 1440 here; createPreview uses it as the height of the largest image it resizes in one pass.
     */
    public static final Integer MAX_RESOLUTION = Collections.max(ALLOWED_RESOLUTIONS);
    public static final int MAX_VIDEO_DURATION = 300;
    public static final int MAX_VIDEO_SIZE = 100;

    // Доступ к БД
    private final ResourcesDao resourcesDao;
    // Очередь задач по генерации контента
    private final Queue<org.cyberix.portal.core.Resource> queue = new ArrayBlockingQueue<>(128);
    // Заказы на генерацию контента (пре-просесс)
    private final Map<org.cyberix.portal.core.Resource, Pair<CountDownLatch,byte[]>> orders = new HashMap<>();
    // Locker для работы с запросами
    private final Lock queueLocker = new ReentrantLock(true);
    // Поток, отвечающий за обработку заказов
    private final ProcessingThread generator;

    /**
     * The worker thread starts inside the constructor, so every instance owns a running thread
     * until preDestroy stops it.
     */
    public MediaProcessor(PortalDatabase database)  {
        resourcesDao = database.getResources();
        generator = new ProcessingThread("media-processor");
        generator.start();
    }

    /*
        Добавляет ресурс в очередь на генерацию превью
     */
    public void createPreviewAsync(@NotNull Resource resource) {
        // The type is checked before queueing so the worker never gets a type that createPreview
        // would turn into a null preview.
        if(!isPreviewAllowed(resource.getType())) {
            throw new IllegalArgumentException("Preview not allowed for type " + resource.getType());
        }
        // The check and the offer below are not done under one lock, so two callers could still
        // queue the same resource.
        if(isProcessing(resource)) {
            throw new RuntimeException("Resource is already processing");
        }
        // When the 128-slot queue is full, offer returns false and the resource is not queued,
        // with no error raised.
        if(queue.offer(resource)) {
            synchronized (queue) { // Активируем поток, если он завис в ожидании
                queue.notify();
            }
        }
    }

    /*
        Возвращает генерируемое сейчас для ресурса превью.
        Возвращает управление, либо когда генерация завершена, либо когда ожидание прервано
     */
    @Nullable
    public byte[] awaitGenerated(@NotNull Resource resource) {
        // Map changes and the isProcessing check happen under queueLocker, the same lock the
        // worker holds when it removes an order and polls the queue.
        queueLocker.lock();
        Pair<CountDownLatch,byte[]> order;
        try {
            // Under the lock, the resource is either still queued, so the worker will later count
            // down this order, or it is already gone and null is returned instead of waiting
            // forever.
            if(!isProcessing(resource)) return null;
            if(orders.containsKey(resource)) {
                order = orders.get(resource);
            }
            else {
                // The first waiter creates the order, and later waiters for the same resource
                // share its latch and result.
                order = new MutablePair<>(new CountDownLatch(1), null);
                orders.put(resource, order);
            }
        } finally {
            queueLocker.unlock();
        }
        try {
            // Waiting happens outside the lock so the worker can take queueLocker and complete the
            // order. The value stays null if generation failed or preDestroy released the latch.
            order.getKey().await();
            return order.getValue();
        } catch (InterruptedException|NullPointerException e) {
            return null;
        }
        finally {
            // The order is dropped once completed so the map does not keep finished resources.
            queueLocker.lock();
            try {
                if(order.getKey().getCount() == 0) orders.remove(resource, order);
            } finally {
                queueLocker.unlock();
            }
        }
    }

    // Prerequisite для генерации превью - непосредственно генерация данных превью
    @Nullable
    public static byte[] createPreview(MimeType type, ContentSource contentSource, @Nullable Consumer<Integer> progressListener) {
        // Images no larger than 640x480 are returned unchanged. Images up to 2560x1440 are resized
        // in one pass, and larger ones go through createPreviewChunked. Videos use a frame taken
        // by the video processor.
        if(isPreviewAllowed(type)) {
            try {
                byte[] content = contentSource.getContentBytes();
                if (isVideo(type))
                    return createVideoPreview(content);
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                MetaData metaData = getImageMetadata(new ByteArrayInputStream(content));
                Objects.requireNonNull(metaData, "Unable to extract image metadata for " + type.getValue());
                // For example, a 600x400 JPEG is returned byte for byte as its own preview.
                if (metaData.getWidth() <= PREVIEW_WIDTH && metaData.getHeight() <= PREVIEW_HEIGHT)
                    return content; // Preview size is not more then standard - preview not need
                else {
                    // maxWidth works out as 1440 / 9 * 16 = 2560, a 16:9 box around the highest
                    // allowed resolution.
                    int maxHeight = MAX_RESOLUTION;
                    int maxWidth = maxHeight / 9 * 16;
                    if (metaData.getWidth() <= maxWidth && metaData.getHeight() <= maxHeight) {
                        notifyListener(0, progressListener);
                        try {
                            // The image is decoded in full only on this path, where it is known to
                            // fit within 2560x1440.
                            BufferedImage image = ImageIO.read(new ByteArrayInputStream(content));
                            if(image == null)
                                return null; // Not image media type
                            BufferedImage preview = Scalr.resize(image, PREVIEW_WIDTH, PREVIEW_HEIGHT);
                            // The MIME subtype, such as png or gif, serves as the ImageIO format
                            // name, so the preview keeps the source format.
                            ImageIO.write(preview, type.getSubtype(), output);
                            return output.toByteArray();
                        } finally {
                            notifyListener(100, progressListener);
                        }
                    }
                    else {
                        // Larger images are read in pieces no bigger than 2560x1440, so the
                        // full-size image never has to be decoded at once.
                        MetaData chunkMetaData = MetaData.forImage(maxWidth, maxHeight);
                        ByteArrayInputStream contentStream = new ByteArrayInputStream(content);
                        return createPreviewChunked(contentStream, type, metaData, chunkMetaData, progressListener);
                    }
                }
            } catch (IOException e) {
                throw new RuntimeException("Failed to create preview for image", e);
            }
        }
        else return null; // Preview not allowed for type
    }

    // ffmpeg проверяется при первом превью видео, а не при загрузке класса
    private static final class Video {
        static final VideoProcessor PROCESSOR = new FfmpegVideoProcessor();
    }

    // Превью видео - кадр начала ролика, снятый ffmpeg
    private static byte[] createVideoPreview(byte[] content) throws IOException {
        // The video processor takes a Path, so the bytes are written to a temp file. The file is
        // deleted even when extraction throws.
        Path videoFile = Files.createTempFile("video", null);
        try {
            Files.write(videoFile, content);
            return Video.PROCESSOR.createPreview(videoFile, Duration.ZERO, PREVIEW_WIDTH, PREVIEW_HEIGHT);
        } finally {
            Files.deleteIfExists(videoFile);
        }
    }

    /**
     * Works out the preview size from the source aspect ratio, then cuts the source into a grid of
     * regions. Each region is read and scaled on its own and drawn at its grid position on one
     * preview canvas.
     */
    private static byte[] createPreviewChunked(InputStream input, MimeType mimeType, MetaData metaData, MetaData chunkMetaData, @Nullable Consumer<Integer> progressListener) throws IOException {
        notifyListener(0, progressListener);
        int width = metaData.getWidth();
        int height = metaData.getHeight();
        // Preview in default dimension 640*480
        double ratio =  1.f * width / height;
        int previewWidth;
        int previewHeight;
        // For example, a 6000x3000 image has ratio 2.0, which is at least 4/3, so the preview is
        // 640 wide and 640 / 2.0 = 320 high. A 3000x6000 image has ratio 0.5, so it is 480 high
        // and 240 wide.
        if(ratio >= (4/3f)) { // Wide screen
            previewWidth = PREVIEW_WIDTH;
            previewHeight = (int) (previewWidth / ratio);
        }
        else {
            previewHeight = PREVIEW_HEIGHT;
            previewWidth = (int) (previewHeight * ratio);
        }
        // Use chunked technique to generate preview for large images
        int cols = (int) Math.ceil(1.f * width / chunkMetaData.getWidth());
        int rows = (int) Math.ceil(1.f * height / chunkMetaData.getHeight());
        int chunkWidth = (int) (1.f * width / cols);
        int chunkHeight = (int) (1.f * height / rows);
        int chunkPreviewWidth = (int) (1.f * previewWidth / cols);
        int chunkPreviewHeight = (int) (1.f * previewHeight / rows);
        previewWidth = cols * chunkPreviewWidth; // Correct dimension, because previous may be not equal (1024 / 9 * 16)
        previewHeight = rows * chunkPreviewHeight;
        BufferedImage preview = null;
        Graphics2D graphics = null;
        // Chunk step by step and resizing to preview size
        // Generate big preview in memory (because write is on finish), can be wrong on super large image (thousands)
        try (ImageInputStream imageStream  = ImageIO.createImageInputStream(input)) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(imageStream);
            if (readers.hasNext()) {
                ImageReader reader = readers.next();
                ImageReadParam param = reader.getDefaultReadParam();
                try {
                    // The reader is set to seek forward only and to ignore metadata. Regions are
                    // requested in row-major order, which keeps moving forward through the stream.
                    reader.setInput(imageStream, true, true);
                    for(int row = 0; row < rows; row++) {
                        for(int col = 0; col < cols; col++) {
                            // Each region's source offset uses the integer chunk size, so the last
                            // row and column can leave a few source pixels unread when the
                            // division is not exact.
                            param.setSourceRegion(new Rectangle(col * chunkWidth, row * chunkHeight, chunkWidth, chunkHeight));
                            BufferedImage chunk = reader.read(reader.getMinIndex(), param);
                            if(preview == null) {
                                // The canvas takes the first chunk's pixel type (or a standard RGB/ARGB
                                // type when that type is custom) so every chunk draws onto a matching format.
                                int previewType = chunk.getType() != BufferedImage.TYPE_CUSTOM ? chunk.getType()
                                        : (chunk.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
                                preview = new BufferedImage(previewWidth, previewHeight, previewType);
                                graphics = preview.createGraphics();
                            }
                            // Every chunk is scaled to the same cell size so the cells tile the
                            // canvas without gaps.
                            BufferedImage chunkPreview = Scalr.resize(chunk, chunkPreviewWidth, chunkPreviewHeight);
                            graphics.drawImage(chunkPreview, chunkPreviewWidth * col, chunkPreviewHeight * row, null);
                            // Progress counts finished chunks. In a 3x3 grid, after row 1, column
                            // 2, it reports (1*3+2+1)/9 of 100, which is 66.
                            notifyListener((int) (100 * (1.f * (row * cols + col + 1) / (rows * cols))), progressListener);
                        }
                    }
                }
                finally {
                    reader.dispose();
                }
            }
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // If no reader matched the stream, preview is still null at this point.
        ImageIO.write(preview, mimeType.getSubtype(), output);
        return output.toByteArray();
    }

    // Потенциально тяжелая операция - не используется в принудительном порядке
    @Nullable
    public static MetaData getImageMetadata(InputStream input) {
        // Only the image header is read, through the first matching ImageReader. The result is
        // null when no reader accepts the data, and I/O errors are rethrown unchecked.
        try (ImageInputStream imageInput = ImageIO.createImageInputStream(input)) {
            // getImageReaders may consume header bytes while probing, so the stream is marked here
            // and reset before the reader gets it.
            imageInput.mark();
            Iterator<ImageReader> readers = ImageIO.getImageReaders(imageInput);
            if (readers.hasNext()) {
                ImageReader reader = readers.next();
                try {
                    imageInput.reset();
                    reader.setInput(imageInput);
                    int width = reader.getWidth(reader.getMinIndex());
                    int height = reader.getHeight(reader.getMinIndex());
                    return MetaData.forImage(width, height);
                } finally {
                    reader.dispose();
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return null;
    }

    /**
     * Maps an allowed vertical resolution to a 16:9 size, for example 720 to 1280x720 and 480 to
     * 853x480 after truncation. Any value not in ALLOWED_RESOLUTIONS throws.
     */
    public static MetaData getResolution(int resolution) {
        if(!ALLOWED_RESOLUTIONS.contains(resolution)) {
            throw new IllegalArgumentException("Resolution " + resolution + "p is not within list of allowed resolutions: " + ALLOWED_RESOLUTIONS);
        }
        return MetaData.forImage((int) (1.f * resolution / 9 * 16), resolution);
    }

    public static boolean isPreviewAllowed(MimeType type) {
        return PREVIEW_ALLOWED_TYPES.contains(type);
    }

    public static boolean isMediaType(MimeType type) {
        return isImage(type) || isVideo(type);
    }

    /**
     * Narrower than isMediaType: any image subtype passes, but among videos only the types in
     * SUPPORTED_VIDEO_TYPES do.
     */
    public static boolean isSupportedMediaType(MimeType type) {
        return isImage(type) || SUPPORTED_VIDEO_TYPES.contains(type);
    }

    public static boolean isImage(MimeType type) {
        return MimeTypes.IMAGE_WILDCARD.includes(type);
    }

    public static boolean isVideo(MimeType type) {
        return MimeTypes.VIDEO_WILDCARD.includes(type);
    }

    /*
        Проверка на наличие в очереди или процессинге
     */
    public boolean isProcessing(@NotNull Resource resource) {
        // The worker peeks and polls only after finishing, so this stays true while a resource's
        // preview is being generated, not just while it waits.
        return queue.contains(resource);
    }

    private static void notifyListener(int progress, @Nullable Consumer<Integer> progressListener) {
        if(progressListener != null)
            progressListener.accept(progress);
    }

    @PreDestroy
    public void preDestroy() throws InterruptedException {
        // The thread is stopped and joined first, so no order can be completed or added by the
        // worker while pending latches are released below.
        generator.interrupt();
        generator.join();
        queueLocker.lock();
        try {
            // Waiters still blocked in awaitGenerated wake with a null value, because their order
            // never received a preview.
            orders.forEach((resource, order) -> order.getKey().countDown());
        } finally {
            queueLocker.unlock();
        }
    }

    /**
     * Поток обработки изображений
     */
    private class ProcessingThread extends Thread {
        ProcessingThread(String name) {
            super(name);
        }

        @Override
        public void run() {
            // Sleeps on the queue monitor while the queue is empty, then drains the queue one
            // resource at a time. An interrupt during wait sets the flag again so the loop
            // condition ends the thread.
            while(!isInterrupted()) {
                synchronized (queue) {
                    try {
                        // The emptiness check and the wait are made while holding the monitor that
                        // createPreviewAsync notifies on.
                        if(queue.isEmpty())
                            queue.wait(); // Ожидание событий, очередь пуста, ничего не делаем
                    } catch (InterruptedException e) {
                        interrupt(); // Восстанавливаем флаг прерывания
                        continue;
                    }
                }
                while(!queue.isEmpty()) {
                    // The resource is only peeked so it stays in the queue and isProcessing still
                    // reports it while work is in progress.
                    Resource resource = queue.peek();
                    try {
                        ContentSource resourceContent = getResourceContent(resource);
                        byte[] preview = createPreview(resource.getType(), resourceContent, null);
                        // The preview is saved before any waiter is released, so a caller woken by
                        // the latch can rely on the stored preview.
                        resourcesDao.setPreview(resource.getId(), preview);
                        try {
                            queueLocker.lock();
                            Pair<CountDownLatch,byte[]> order = orders.remove(resource);
                            if(order != null) { // Если генерация происходит для заказа, то оповещаем потребителя
                                order.setValue(preview);
                                order.getKey().countDown();
                            }
                        }
                        finally {
                            // Polling while holding queueLocker removes the resource and its order
                            // together, as seen by the check in awaitGenerated.
                            queue.poll(); // Удаляем текущий обработанный ресурс из очереди
                            queueLocker.unlock();
                        }
                    }
                    catch (Exception e) {
                        // On failure the resource is still dropped from the queue and any waiter
                        // is released with a null result, so one bad resource does not stall the
                        // rest.
                        logger.error("Error while generating resource preview, skipping " + resource.getFileName(), e);
                        queueLocker.lock();
                        try {
                            Pair<CountDownLatch,byte[]> order = orders.remove(resource);
                            if(order != null)
                                order.getKey().countDown();
                            queue.poll(); // Удаляем текущий обработанный ресурс из очереди
                        } finally {
                            queueLocker.unlock();
                        }
                    }
                }
            }
        }

        @NotNull
        private ContentSource getResourceContent(Resource resource) {
            // The buffer is sized from the stored resource size cast to int and filled from offset
            // 0, so the whole content is held in memory.
            ByteBuffer buffer = ByteBuffer.allocate((int) resource.getSize());
            resourcesDao.getContent(resource.getId(), 0, buffer);
            return new ContentSource(buffer.array(), resource.getType(), resource.getMetaData(), null);
        }

    }
}
