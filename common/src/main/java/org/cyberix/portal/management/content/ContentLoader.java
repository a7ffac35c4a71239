/*
 * Reads default portal content bundled on the classpath and wraps it as text, image or video
 * content, and also reads per-language message properties and HTML templates. loadText, loadImage
 * and loadVideo all go through loadData, which resolves the path under /portal-main, reads every
 * byte and takes the MIME type from the path. Images then get a preview and metadata; videos are
 * copied to a temporary file so the video processor can read metadata and a preview frame from it.
 * The video processor is the only instance state and is set once in the constructor. A missing
 * resource ends in an unchecked exception rather than an empty result.
 */
package org.cyberix.portal.management.content;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.core.resource.ContentSource;
import org.cyberix.portal.core.resource.LinkName;
import org.cyberix.portal.core.resource.MetaData;
import org.cyberix.portal.core.resource.MimeType;
import org.cyberix.portal.core.resource.MimeTypes;
import org.cyberix.portal.core.resource.TextContent;
import org.cyberix.portal.management.content.video.VideoProcessor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Загрузчик контента модулей системы
 */
public class ContentLoader {
	/** Корневой каталог контента по умолчанию */
	public static final String DEFAULT_CONTENT_ROOT = "/portal-main";

	/** Страницы с контентом по умолчанию */
	public static final List<LinkName> DEFAULT_PAGES = Arrays.asList(
		LinkName.PAGE_INDEX,
		LinkName.PAGE_INDEX_PHONE_REG_FORM_TITLE,
		LinkName.PAGE_INDEX_EMAIL_REG_FORM_TITLE,
		LinkName.PAGE_INDEX_AUTH_FORM_TITLE,
		LinkName.PAGE_INDEX_PMS_AUTH_FORM_TITLE,
		LinkName.PAGE_AGREEMENT,
		LinkName.PAGE_PROMO_AGREEMENT,
		LinkName.PAGE_HELP,
		LinkName.PAGE_ACCESS_DENIED,
		LinkName.PAGE_CREDIT_LIMIT,
		LinkName.PAGE_WELCOME,
		LinkName.PAGE_OUT_OF_SERVICE,
		LinkName.PAGE_ACCESS_LIMITED);
	/** Изображения по умолчанию: имя файла -> ключ ресурса */
	public static final Map<String, String> DEFAULT_IMAGES = new HashMap<>();

	static {
		// Keys are the bundled file names and values are resource keys; being a HashMap, iteration
		// order does not follow the order of these puts, and the map stays modifiable by any
		// caller.
		DEFAULT_IMAGES.put("cyberix_logo.png", LinkName.HEADER_IMAGE.value());
		DEFAULT_IMAGES.put("cyberix_banner.png", LinkName.TOP_BANNER.value());
		DEFAULT_IMAGES.put("cyberix_banner.gif", LinkName.LEFT_BANNER.value());
		DEFAULT_IMAGES.put("cyberix_favicon.ico", LinkName.FAVICON.value());
		DEFAULT_IMAGES.put("access_denied.png", LinkName.PAGE_ACCESS_DENIED_IMAGE.value());
	}

	/** Обработчик видео контента */
	private final VideoProcessor videoProcessor;

	/**
	 * Конструктор класс
	 * @param videoProcessor обработчик видео контента
	 */
	public ContentLoader(VideoProcessor videoProcessor) {
		// Only loadVideo uses the processor, so migrations that never load video can pass a
		// processor that reports itself unavailable.
		this.videoProcessor = videoProcessor;
	}

	/**
	 * Загрузка контента
	 * @param path путь к контенту
	 * @return объект с данными
	 */
	@NotNull
	public TextContent loadText(String path) {
		// The MIME type is whatever loadData guessed from the path's extension; the bytes are
		// passed through without decoding.
		ContentData contentData = loadData(path);
		return new TextContent(contentData.mimeType, contentData.content);
	}

	/**
	 * Загрузка изображения
	 * @param path путь к изображению
	 * @return изображение
	 */
	@NotNull
	public ContentSource loadImage(String path) {
		ContentData contentData = loadData(path);
		MimeType type = contentData.mimeType;
		byte[] data = contentData.content;
		// The preview is built from a throwaway ContentSource that carries only the bytes and
		// type, because metadata and preview do not exist yet at this point.
		byte[] preview = MediaProcessor.createPreview(type, new ContentSource(data, type, null, null), null);
		// Metadata is read from a fresh in-memory stream over the same array, so the preview step
		// above cannot have consumed it.
		MetaData meta = MediaProcessor.getImageMetadata(new ByteArrayInputStream(data));
		return new ContentSource(data, type, meta, preview);
	}

	/**
	 * Загрузка видео
	 * @param path путь к видео
	 * @return видео контент
	 */
	@Nullable // если обработка видео недоступна
	public ContentSource loadVideo(String path) {
		// Checked before any resource is read, so an unavailable processor costs nothing and the
		// caller gets null instead of an exception.
		if (!videoProcessor.isAvailable()) {
			return null;
		}
		ContentData contentData = loadData(path);
		byte[] data = contentData.content;
		MimeType mimeType = contentData.mimeType;
		// The resource's base name (no folders, no extension) is reused as the temp file prefix.
		String resourceName = FilenameUtils.getBaseName(path);
		Path imageTempFile = null;
		try {
			// The processor works on a file path, not bytes, so the data is copied to a temp file;
			// a null suffix makes the JDK use ".tmp".
			imageTempFile = Files.createTempFile(resourceName, null);
			Files.write(imageTempFile, data, StandardOpenOption.CREATE);
			MetaData metaData = videoProcessor.getMetaData(imageTempFile);
			// The offset never exceeds 1, and integer division makes it 0 when the length is 0 or
			// 1; the value is then passed as milliseconds.
			int frameOffset = Math.min(1, metaData.getLength().intValue() / 2);
			byte[] preview = videoProcessor.createPreview(imageTempFile, Duration.ofMillis(frameOffset), MediaProcessor.PREVIEW_WIDTH, MediaProcessor.PREVIEW_HEIGHT);
			return new ContentSource(data, mimeType, metaData, preview);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			// Runs on success and on failure alike, so the temp copy is removed even when metadata
			// or preview creation throws.
			if (imageTempFile != null && Files.exists(imageTempFile)) {
				FileUtils.deleteQuietly(imageTempFile.toFile());
			}
		}
	}

	/**
	 * Получить константы на языке сущности
	 * @param language язык
	 * @return константы
	 * @throws IOException ошибка ввода/вывода
	 */
	public Properties getMessages(PortalLanguage language) throws IOException {
		// Unlike getHtml, the resource name uses the language tag, and it lives at the classpath
		// root, not under the content root.
		String resourceName = "/messageCustom_" + language.getTag() + ".properties";
		try (
			InputStream inputStream = getClass().getResourceAsStream(resourceName)
		) {
			// getResourceAsStream returns null for a missing resource, and try-with-resources
			// skips closing a null resource, so this check turns that case into a
			// NullPointerException naming the file.
			Objects.requireNonNull(inputStream, resourceName + " not found");
			// Read through a UTF-8 reader because Properties.load on a raw stream assumes
			// ISO-8859-1 and would garble non-Latin text.
			Reader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
			Properties properties = new Properties();
			properties.load(reader);
			return properties;
		}
	}

	/**
	 * Получить HTML шаблон
	 * @param language язык
	 * @param linkName ключ
	 * @return HTML шаблон
	 * @throws IOException ошибка ввода/вывода
	 */
	public byte[] getHtml(PortalLanguage language, LinkName linkName) throws IOException {
		// Built from the language's string form, not its tag as in getMessages, under the same
		// root as DEFAULT_CONTENT_ROOT.
		String resourceName = "/portal-main/html/" + language + "/" + linkName.value() + ".html";
		try (InputStream inputStream = getClass().getResourceAsStream(resourceName)) {
			Objects.requireNonNull(inputStream, linkName.value() + ".html not found");
			return IOUtils.toByteArray(inputStream);
		}
	}

	private ContentData loadData(String path) {
		// Makes both "img/a.png" and "/img/a.png" resolve to "/portal-main/img/a.png" instead of
		// producing a missing slash.
		String resourcePath = StringUtils.prependIfMissing(path, "/");
		try (
			InputStream stream = getClass().getResourceAsStream(DEFAULT_CONTENT_ROOT + resourcePath)
		) {
			// A null stream means the resource is absent; this is reported unchecked, so callers
			// such as migrations do not need to handle it.
			if (stream == null) {
				throw new RuntimeException("Resource " + path + " not found");
			}
			return new ContentData(
				IOUtils.toByteArray(stream),
				MimeTypes.getContentType(path));
		} catch (IOException e) {
			// Read failures are also turned into unchecked exceptions, matching the not-found case
			// above.
			throw new RuntimeException("Failed to read resource: " + e);
		}
	}

	/**
	 * Контент модуля
	 */
	private static final class ContentData {
		/** Данные контента */
		private final byte[] content;
		/** Тип данных */
		private final MimeType mimeType;

		/**
		 * Конструктор класс
		 * @param content данные контента
		 * @param mimeType тип данных
		 */
		ContentData(byte[] content, MimeType mimeType) {
			// The array is kept as given, and later readers share it with the caller.
			this.content = content;
			this.mimeType = mimeType;
		}
	}
}
