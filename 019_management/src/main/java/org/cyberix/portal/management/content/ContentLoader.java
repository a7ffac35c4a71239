package org.cyberix.portal.management.content;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.time.Duration.ofMillis;
import static java.util.Objects.requireNonNull;
import static org.apache.commons.lang3.StringUtils.prependIfMissing;
import static org.cyberix.portal.core.resource.LinkName.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.core.resource.ContentSource;
import org.cyberix.portal.core.resource.LinkName;
import org.cyberix.portal.core.resource.MetaData;
import org.cyberix.portal.core.resource.MimeType;
import org.cyberix.portal.core.resource.MimeTypes;
import org.cyberix.portal.core.resource.TextContent;
import org.cyberix.portal.management.content.video.FfmpegVideoProcessor;
import org.cyberix.portal.management.content.video.VideoProcessor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Загрузчик стандартного контента
 */
public class ContentLoader {

    /**
     * Путь к корневому каталогу ресурсов
     */
    public static final String DEFAULT_CONTENT_ROOT = "/portal-main";

    /**
     * Список стандартных страниц
     */
    public static final List<LinkName> DEFAULT_PAGES = Arrays.asList(
        PAGE_INDEX,
        PAGE_INDEX_REG_FORM_TITLE,
        PAGE_INDEX_AUTH_FORM_TITLE,
        PAGE_AGREEMENT,
        PAGE_PROMO_AGREEMENT,
        PAGE_HELP,
        PAGE_ACCESS_DENIED,
        PAGE_CREDIT_LIMIT,
        PAGE_WELCOME,
        PAGE_OUT_OF_SERVICE,
        PAGE_ACCESS_LIMITED);

    /**
     * Список стандартных изображений со связью с ресурсом
     */
    public static final Map<String, String> DEFAULT_IMAGES = new HashMap<>();

    static {
        // Keys are resource file names and values are LinkName values. Being a HashMap, iteration
        // order is not the order of these lines.
        DEFAULT_IMAGES.put("cyberix_logo.png", HEADER_IMAGE.value());
        DEFAULT_IMAGES.put("cyberix_banner.png", TOP_BANNER.value());
        DEFAULT_IMAGES.put("cyberix_banner.gif", LEFT_BANNER.value());
        DEFAULT_IMAGES.put("cyberix_favicon.ico", FAVICON.value());
        DEFAULT_IMAGES.put("access_denied.png", PAGE_ACCESS_DENIED_IMAGE.value());
    }

    /**
     * Each loader has its own processor. loadVideo checks whether it is available before doing any
     * work.
     */
    private final VideoProcessor videoProcessor = new FfmpegVideoProcessor();

    /**
     * Загрузить текстовое содержимое из ресурса
     *
     * @param path путь к ресурсу
     * @return текстовое содержимое
     */
    @NotNull
    public TextContent loadText(final String path) {
        // loadData throws a RuntimeException for a missing or unreadable resource, so this method
        // never returns null.
        final ContentData contentData = loadData(path);
        return new TextContent(contentData.mimeType, contentData.content);
    }

    /**
     * Загрузить изображение из ресурса
     *
     * @param path путь к ресурсу
     * @return загруженное изображение
     */
    @NotNull
    public ContentSource loadImage(final String path) {
        // получаем содержимое ресурса
        final ContentData contentData = loadData(path);
        final MimeType type = contentData.mimeType;
        final byte[] data = contentData.content;
        // формируем превью изображения
        final byte[] preview = MediaProcessor.createPreview(type, new ContentSource(data, type, null, null), null);
        // получаем метаданные
        final MetaData meta = MediaProcessor.getImageMetadata(new ByteArrayInputStream(data));
        // возвращаем результат
        return new ContentSource(data, type, meta, preview);
    }

    /**
     * Загрузить видео из ресурса
     *
     * @param path путь к ресурсу
     * @return загруженное видео
     */
    @Nullable
    public ContentSource loadVideo(final String path) {
        // When the processor is unavailable this returns null before the resource is read, so a
        // missing resource is not reported then.
        if (!videoProcessor.isAvailable()) {
            return null;
        }
        // получаем содержимое ресурса
        final ContentData contentData = loadData(path);
        final byte[] data = contentData.content;
        final MimeType mimeType = contentData.mimeType;
        // записываем ресурс во временный файл
        final String resourceName = FilenameUtils.getBaseName(path);
        Path imageTempFile = null;
        try {
            imageTempFile = Files.createTempFile(resourceName, null);
            // The processor works on a file path rather than bytes, so the data is written to disk
            // first.
            Files.write(imageTempFile, data, StandardOpenOption.CREATE);
            // получаем метаданные
            final MetaData metaData = videoProcessor.getMetaData(imageTempFile);
            // формируем превью видео в начале ролика
            final int frameOffset = Math.min(1, metaData.getLength().intValue() / 2);
            final byte[] preview = videoProcessor.createPreview(imageTempFile, ofMillis(frameOffset), 640, 480);
            // возвращаем результат
            return new ContentSource(data, mimeType, metaData, preview);
        } catch (final IOException e) {
            // The IOException is wrapped, so callers only see unchecked exceptions.
            throw new RuntimeException(e);
        } finally {
            // удаляем временный файл
            if ((imageTempFile != null) && Files.exists(imageTempFile)) {
                // The finally block runs on success and on failure. deleteQuietly swallows
                // deletion errors.
                FileUtils.deleteQuietly(imageTempFile.toFile());
            }
        }
    }

    /**
     * Получить локализованные названия для описаний полей
     *
     * @param language язык локализации
     * @return локализованные названия полей
     */
    public Properties getMessages(final PortalLanguage language) throws IOException {
        // For tag X the name is "/messageCustom_X.properties", looked up from the classpath root,
        // not under DEFAULT_CONTENT_ROOT.
        final String resourceName = "/messageCustom_" + language.getTag() + ".properties";
        try (final InputStream inputStream = getClass().getResourceAsStream(resourceName)) {
            // A missing resource throws NullPointerException with this message. Try-with-resources
            // skips close on a null resource.
            requireNonNull(inputStream, resourceName + " not found");
            // A UTF-8 Reader is used because Properties.load(InputStream) would decode as
            // ISO-8859-1.
            final Reader reader = new InputStreamReader(inputStream, UTF_8);
            final Properties properties = new Properties();
            properties.load(reader);
            return properties;
        }
    }

    /**
     * Получить стандартное содержимое страницы на указанном языке
     *
     * @param language язык локализации
     * @param linkName название ссылки на страницу
     * @return содержимое страницы
     */
    public byte[] getHtml(final PortalLanguage language, final LinkName linkName) throws IOException {
        // This uses the language's toString(), while getMessages uses getTag().
        final String resourceName = DEFAULT_CONTENT_ROOT + "/html/" + language + "/" + linkName.value() + ".html";
        try (final InputStream inputStream = getClass().getResourceAsStream(resourceName)) {
            // A missing page throws NullPointerException naming only the file, not the full path.
            requireNonNull(inputStream, linkName.value() + ".html not found");
            return IOUtils.toByteArray(inputStream);
        }
    }

    /**
     * Загрузить данные ресурса
     *
     * @param path путь к ресурсу
     * @return данные ресурса
     */
    private ContentData loadData(final String path) {
        // This joins path to the root with one slash. "img/a.png" becomes
        // "/portal-main/img/a.png", and "/img/a.png" is left unchanged.
        final String resourcePath = prependIfMissing(path, "/");
        try (final InputStream stream = getClass().getResourceAsStream(DEFAULT_CONTENT_ROOT + resourcePath)) {
            if (stream == null) {
                // This is not an IOException, so the catch below does not intercept it.
                throw new RuntimeException("Resource " + path + " not found");
            }
            // The MIME type comes from the path's name, not from the bytes.
            return new ContentData(IOUtils.toByteArray(stream), MimeTypes.getContentType(path));
        } catch (final IOException e) {
            // Only the exception's string form is kept in the message.
            throw new RuntimeException("Failed to read resource: " + e);
        }
    }

    /**
     * Данные ресурса
     */
    private static final class ContentData {

        /**
         * Содержимое
         */
        private final byte[] content;

        /**
         * Тип данных
         */
        private final MimeType mimeType;

        /**
         * Конструктор
         *
         * @param content содержимое
         * @param mimeType тип данных
         */
        ContentData(final byte[] content, final MimeType mimeType) {
            // The array is stored as passed.
            this.content = content;
            this.mimeType = mimeType;
        }
    }
}
