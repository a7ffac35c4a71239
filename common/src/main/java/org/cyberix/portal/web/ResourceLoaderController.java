package org.cyberix.portal.web;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.core.PortalResource;
import org.cyberix.portal.core.Resource;
import org.cyberix.portal.core.ResourceLink;
import org.cyberix.portal.core.resource.LinkKey;
import org.cyberix.portal.core.resource.LinkName;
import org.cyberix.portal.core.resource.MimeType;
import org.cyberix.portal.core.resource.MimeTypes;
import org.cyberix.portal.core.resource.TextContent;
import org.cyberix.portal.css.CssGenerator;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PortalResourcesDao;
import org.cyberix.portal.database.dao.PortalsDao;
import org.cyberix.portal.database.dao.ResourceLinksDao;
import org.cyberix.portal.database.dao.ResourcesDao;
import org.cyberix.portal.database.exceptions.EntityNotFoundException;
import org.cyberix.portal.management.content.ContentLoader;
import org.cyberix.portal.management.content.MediaProcessor;
import org.cyberix.portal.management.content.video.DisabledVideoProcessor;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.context.request.ServletWebRequest;

/**
 * Контроллер, возвращающий ресурсы браузеру.
 *
 * <p>Работает только на GET запросы с путями вида /download/private/{id} или /download/private/{portal}/{lang}/{name}
 * и аналогичными путями /download/shared/...</p>
 */
@Controller
public class ResourceLoaderController {

  private static final Logger logger = LoggerFactory.getLogger(ResourceLoaderController.class);

  /**
   * Only numbers requests so the log lines of one request can be matched.
   */
  private final AtomicInteger counter = new AtomicInteger();

  private final ResourcesDao resourcesDao;
  private final PortalsDao portalsDao;
  private final PortalResourcesDao portalResourcesDao;
  private final ResourceLinksDao resourceLinksDao;

  private final MediaProcessor mediaProcessor;
  private final CssGenerator cssGenerator;
  private final RefererChecker refererChecker;

  private final ContentLoader contentLoader;

  /**
   * Создает контроллер поиска, находящий ресурсы по ссылке, по id ресурса или генерирующий код html-страниц.
   *
   * @param database класс базы данных с доступом к ресурсам
   * @param mediaProcessor способ обработки аудио/видео
   * @param cssGenerator генератор CSS страниц
   * @param refererChecker проверка ссылающегося ресурса (может быть {@code null}, тогда проверка не выполняется)
   */
  public ResourceLoaderController(PortalDatabase database, MediaProcessor mediaProcessor,
      CssGenerator cssGenerator, @Autowired(required = false) RefererChecker refererChecker) {
    this.resourcesDao = database.getResources();
    this.portalsDao = database.getPortals();
    this.portalResourcesDao = database.getPortalResources();
    this.resourceLinksDao = database.getResourceLinks();

    this.mediaProcessor = mediaProcessor;
    this.cssGenerator = cssGenerator;
    // May be null; checkReferer then lets every request through.
    this.refererChecker = refererChecker;

    // Fallback HTML is built with video processing disabled, independent of the injected
    // mediaProcessor.
    this.contentLoader = new ContentLoader(new DisabledVideoProcessor());
  }

  /**
   * Пытается найти ресурс по его id.
   *
   * @param request запрос
   * @param response ответ
   * @param id id ресурса
   */
  @RequestMapping(value = "/download/private/{id:.+}", method = RequestMethod.GET)
  public void getPortalResource(ServletWebRequest request, HttpServletResponse response,
      @PathVariable("id") int id) {

    // Taken before the lookup so logged durations include database time.
    final Instant start = Instant.now();
    final int requestId = counter.incrementAndGet();
    logger.debug("Requested portal resource (id: {}), requestId = {}", id, requestId);

    PortalResource resource;

    try {
      // Only a missing entity becomes 404; other errors propagate.
      resource = portalResourcesDao.get(id);
    } catch (EntityNotFoundException e) {
      logger.debug("No resource found for requestId = {}", requestId);

      response.setStatus(HttpServletResponse.SC_NOT_FOUND);
      return;
    }

    sendPortalResource(request, response, start, requestId, resource);
  }

  /**
   * Пытается найти ресурс, прикрепленный к данному порталу.
   *
   * @param request запрос
   * @param response ответ
   * @param portalName название портала
   * @param lang строковое представление языка (в формате "ru" или др. направление из {@link PortalLanguage#getTag()} )
   * @param name название ссылки из {@link LinkName#value()}
   * @param indexStr индекс ресурса при наличии одной ссылки на несколько файлов
   */
  @RequestMapping(value = "/download/private/{portal:.+}/{lang:.+}/{linkName:.+}", method =
      RequestMethod.GET)
  public void getPortalResource(ServletWebRequest request, HttpServletResponse response,
      @PathVariable("portal") String portalName, @PathVariable("lang") String lang,
      @PathVariable("linkName") String name,
      @RequestParam(value = "index", required = false) String indexStr) {

    final Instant start = Instant.now();
    final int requestId = counter.incrementAndGet();
    logger.debug("Requested portal resource (portal: {}, name: {}, lang: {}), requestId = {}",
        portalName, name, lang, requestId);

    PortalResource resource;

    try {
      final LinkKey key = createLinkKey(name, portalName, lang);
      final List<PortalResource> resources = portalResourcesDao.get(key);

      // A missing or non-numeric index means the first resource.
      final int index = NumberUtils.toInt(indexStr, 0);
      // No resource, or an index past the end, falls back to HTML generated from content instead
      // of 404.
      if (resources.isEmpty() || index < 0 || index >= resources.size()) {

        // ресурса нет - генерируем html из контента
        final byte[] html = contentLoader.getHtml(PortalLanguage.byTag(lang),
            LinkName.byValue(name));
        final TextContent htmlContent = new TextContent(MimeType.parse("text/html"), html);

        // Id -1 and no link key mark a resource not stored in the database; its update time is
        // now, so it counts as just modified.
        resource = new PortalResource(-1, null, null, htmlContent, start);

      } else {

        resource = resources.get(index);
      }

      sendPortalResource(request, response, start, requestId, resource);
    } catch (IllegalArgumentException e) {
      // не исключение, просто плохие параметры
      logger.debug("Illegal parameter in requestId = {} ({})", requestId, e.getMessage());

      response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
    } catch (IOException e) {
      // An IOException from the lookup or HTML generation is answered as 404.
      logger.debug("No resource found for requestId = {}", requestId);

      response.setStatus(HttpServletResponse.SC_NOT_FOUND);
    } catch (NullPointerException e) {
      // это больше на портал указывает, чем на отсутствие индекса
      logger.debug("Portal or its resources not found for requestId = {}", requestId);

      response.setStatus(HttpServletResponse.SC_NOT_FOUND);
    }
  }

  /**
   * Отсылает ресурс по запросу.
   *
   * @param request запрос
   * @param response ответ
   * @param start время начала выполнения запроса
   * @param requestId id запроса
   * @param resource ресурс
   */
  private void sendPortalResource(ServletWebRequest request, HttpServletResponse response,
      Instant start, int requestId, PortalResource resource) {
    // Must come first: when Spring's checkNotModified returns true it has already set 304, so
    // nothing else may be written. A conditional request is therefore answered before the referer
    // check.
    if (checkNotModified(request, resource.getUpdated())) {
      logger.debug("Resource for requestId = {} is not modified; handled in {} ms", requestId,
          millisSince(start));
    } else if (!checkReferer(request.getRequest(), resource)) {
      final String referer = request.getHeader(HttpHeaders.REFERER);
      logger.warn("Request '{}' from referer '{}' denied",
          request.getRequest().getRequestURI(), referer);

      // A denied referer gets 404 rather than 403, so the response does not reveal that the
      // resource exists.
      response.setStatus(HttpServletResponse.SC_NOT_FOUND);
    } else {
      final TextContent content = resource.getContent();
      final byte[] data = content.getBytes();
      final MimeType type = content.getType();

      // Headers must be set before the stream is opened; the length comes from the in-memory
      // bytes.
      response.setContentLength(data.length);
      response.setContentType(type.getValue());

      try (OutputStream outputStream = response.getOutputStream()) {
        outputStream.write(data);
      } catch (IOException e) {
        // The status can no longer change once writing has started, so the failure is only logged.
        logger.warn("Sending resource for requestId = {} failed after {} ms ({})", requestId,
            millisSince(start), e.getMessage());
      }

      logger.debug("Sent resource for requestId = {} in {} ms", requestId, millisSince(start));
    }
  }

  /**
   * Пытается найти ресурс по его id. См.
   * {@link #getSharedResource(ServletWebRequest, HttpServletResponse, int)}
   *
   * @param request запрос
   * @param response ответ
   * @param id id ресурса
   */
  @RequestMapping(value = "/download/{id:.+}", method = RequestMethod.GET)
  public void getResource(ServletWebRequest request, HttpServletResponse response,
      @PathVariable("id") int id) {

    // This path serves shared resources and does no referer check.
    getSharedResource(request, response, id);
  }

  /**
   * Пытается найти ресурс, прикрепленный к данному порталу. Подразумевается использование в редакторе портала. Проверка Referer'а не выполняется.
   *
   * @param request запрос
   * @param response ответ
   * @param portalName название портала
   * @param lang строковое представление языка (в формате "ru" или др. направление из {@link PortalLanguage#getTag()} )
   * @param name название ссылки из {@link LinkName#value()}
   */
  @RequestMapping(value = "/download/shared/{portal:.+}/{lang:.+}/{linkName:.+}", method =
      RequestMethod.GET)
  public void getSharedResource(ServletWebRequest request, HttpServletResponse response,
      @PathVariable("portal") String portalName, @PathVariable("lang") String lang,
      @PathVariable("linkName") String name) {

    final Instant start = Instant.now();
    final int requestId = counter.incrementAndGet();
    logger.debug("Requested portal resource (portal: {}, name: {}, lang: {}), requestId = {}",
        portalName, name, lang, requestId);

    Resource resource;

    try {
      final LinkKey key = createLinkKey(name, portalName, lang);
      final List<ResourceLink> links = resourceLinksDao.get(key);
      // Only the first link is used when several match the key.
      if (links.isEmpty()) {
        logger.debug("No resource found for requestId = {}", requestId);

        response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        return;
      }

      final ResourceLink link = links.get(0);
      resource = resourcesDao.get(link.getResourceId());

      sendSharedResource(request, response, start, requestId, resource);
    } catch (IllegalArgumentException e) {
      // не исключение, просто плохие параметры
      logger.debug("Illegal parameter in requestId = {}", requestId);

      response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
    } catch (NullPointerException e) {
      // createLinkKey throws NullPointerException for an unknown portal name.
      logger.debug("Portal not found for requestId = {}", requestId);

      response.setStatus(HttpServletResponse.SC_NOT_FOUND);
    }
  }

  /**
   * Загружает превью для ресурса media.
   *
   * @param request запрос
   * @param response ответ
   * @param id id ресурса в media
   */
  @RequestMapping(value = "/download/shared/preview/{id:.+}", method = RequestMethod.GET)
  public void getPreview(ServletWebRequest request, HttpServletResponse response,
      @PathVariable("id") int id) {
    final Instant start = Instant.now();
    final int requestId = counter.incrementAndGet();
    logger.debug("Requested portal resource preview (id: {}), requestId = {}", id, requestId);

    Resource resource;

    try {
      resource = resourcesDao.get(id);
    } catch (EntityNotFoundException e) {
      logger.debug("No resource found for requestId = {}", requestId);

      response.setStatus(HttpServletResponse.SC_NOT_FOUND);
      return;
    }

    // Types without previews are sent whole, with Range support.
    if (MediaProcessor.isPreviewAllowed(resource.getType())) {
      sendPreview(request, response, start, requestId, resource);
    } else {
      sendSharedResource(request, response, start, requestId, resource);
    }
  }

  /**
   * Загружает сгенерированный файл стилей для переданных значений переменных CSS.
   *
   * @param request запрос
   * @param response HTTP ответ
   * @param portalName название портала из параметров URI
   * @param lang языковое направление из параметров URI
   */
  @GetMapping(value = "/download/private/{portal:.+}/{lang:.+}/generated-style", produces =
      "text/css")
  public void getStyle(ServletWebRequest request, HttpServletResponse response,
      @PathVariable("portal") String portalName, @PathVariable("lang") String lang) {
    final int requestId = counter.incrementAndGet();
    final Instant now = Instant.now();
    final LinkKey linkKey = createLinkKey(LinkName.STYLE.value(), portalName, lang);

    final List<PortalResource> styles = portalResourcesDao.get(linkKey);

    final TextContent content;
    final Instant updated;

    // Without a stored style, CSS is generated from empty parameters and stamped with the current
    // time.
    if (styles.isEmpty()) {
      content = new TextContent(MimeTypes.CSS, cssGenerator.generateCss(new JSONObject()));
      updated = now;
    } else {
      final PortalResource resource = styles.get(0);
      final String resourceContent = resource.getContent().getText();
      // The stored style resource holds the CSS variables as JSON; invalid JSON throws
      // JSONException.
      final JSONObject styleParameters = new JSONObject(resourceContent);
      content = new TextContent(MimeTypes.CSS, cssGenerator.generateCss(styleParameters));
      // Last-Modified follows the stored style, so clients get 304 until it changes.
      updated = resource.getUpdated();
    }

    // Must be set before sendPortalResource writes the body. "no-cache" lets caches keep the CSS
    // but makes them revalidate each time via If-Modified-Since.
    response.setHeader(HttpHeaders.CACHE_CONTROL, "public, no-cache");

    // Id 0 marks a generated resource that is not saved.
    final PortalResource generatedCssResource = new PortalResource(0, linkKey, null, content,
        updated);

    sendPortalResource(request, response, now, requestId, generatedCssResource);
  }

  /**
   * Пытается найти ресурс по его id.
   *
   * @param request запрос
   * @param response ответ
   * @param id id ресурса
   */
  @RequestMapping(value = "/download/shared/{id:.+}", method = RequestMethod.GET)
  public void getSharedResource(ServletWebRequest request, HttpServletResponse response,
      @PathVariable("id") int id) {

    final Instant start = Instant.now();
    final int requestId = counter.incrementAndGet();
    logger.debug("Requested portal resource (id: {}), requestId = {}", id, requestId);

    Resource resource;

    try {
      resource = resourcesDao.get(id);
    } catch (EntityNotFoundException e) {
      logger.debug("No resource found for requestId = {}", requestId);

      response.setStatus(HttpServletResponse.SC_NOT_FOUND);
      return;
    }

    sendSharedResource(request, response, start, requestId, resource);
  }

  /**
   * Выясняет, как загрузить ресурс по запросу - как целиком или как диапазон байтов (случай аудио/видео).
   *
   * @param request запрос
   * @param response ответ
   * @param start время начала выполнения запроса
   * @param requestId id запроса
   * @param resource ресурс
   */
  private void sendSharedResource(ServletWebRequest request, HttpServletResponse response,
      Instant start, int requestId, Resource resource) {

    // Shared resources are compared by creation time, not by update time.
    if (checkNotModified(request, resource.getCreatedAt())) {
      logger.debug("Resource for requestId = {} is cached by client; handled in {} ms", requestId,
          millisSince(start));
    } else if (request.getHeader(HttpHeaders.RANGE) != null) {
      sendResourceRange(request, response, resource, start, requestId);
    } else {
      sendResourceFully(resource, response, start, requestId);
    }
  }

  private void sendResourceRange(ServletWebRequest request, HttpServletResponse response,
      Resource resource, Instant start, int requestId) {

    logger.debug("Handling HTTP Range request for resource {}, requested range(s): {}",
        resource.getId(), request.getHeader(HttpHeaders.RANGE));

    final List<HttpRangeSupport.HttpRange> httpRanges;
    try {
      httpRanges = HttpRangeSupport.getRanges(request, resource);
    } catch (HttpRangeSupport.HttpRangeException e) {
      logger.error("Failed to parse Range header", e);
      // 416 covers ranges that do not fit the resource; syntax errors from the parser are not
      // caught here.
      response.setStatus(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
      return;
    }

    // 206 and the headers must be set before the output stream is opened.
    response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);

    // Several ranges go out as multipart/byteranges without Content-Length, since the size
    // including part headers is not computed.
    final boolean multipart = httpRanges.size() > 1;

    if (multipart) {
      response.setContentType(HttpRangeSupport.MULTIPART_BYTERANGES);
    } else {
      final HttpRangeSupport.HttpRange range = httpRanges.get(0);

      response.setContentType(resource.getType().getValue());
      // Example: bytes 0-99 gives Content-Length 100 and Content-Range "bytes 0-99/1000".
      response.setContentLength(range.getLength());
      response.setHeader(HttpHeaders.CONTENT_RANGE, range.toString());
    }

    try (OutputStream outputStream = response.getOutputStream()) {
      for (HttpRangeSupport.HttpRange range : httpRanges) {
        if (multipart) {
          HttpRangeSupport.startMultipartEntry(range, resource, outputStream);
        }

        // границы диапазона включительно
        try (InputStream content = resourcesDao.getContentRange(resource, range.getStart(),
            range.getEnd())) {
          // Copies in the DAO's chunk size, so a large range is never loaded whole into memory.
          IOUtils.copy(content, outputStream, resourcesDao.getReadChunkSize());
        }
      }

      if (multipart) {
        // Must follow the last part; it closes the response stream.
        HttpRangeSupport.closeMultipartBody(outputStream);
      }
    } catch (IOException e) {
      logger.warn("Sending resource over HTTP Range for requestId = {} failed after {} ms ({})",
          requestId, millisSince(start), e.getMessage());
    }
  }

  private void sendResourceFully(Resource resource, HttpServletResponse response, Instant start,
      int requestId) {
    // setContentLength takes an int; a resource over Integer.MAX_VALUE bytes throws
    // ArithmeticException before any header is set.
    final int size = Math.toIntExact(resource.getSize());

    response.setContentType(resource.getType().getValue());
    response.setContentLength(size);

    try (OutputStream outputStream = response.getOutputStream();
        InputStream content = resourcesDao.getContent(resource)) {
      IOUtils.copy(content, outputStream, resourcesDao.getReadChunkSize());

      logger.debug("Sent resource for requestId = {} in {} ms", requestId, millisSince(start));
    } catch (IOException e) {
      // Ошибка в данном случае не отправится пользователю, так как часть данных уже была отправлена
      logger.warn("Sending resource for requestId = {} failed after {} ms ({})", requestId,
          millisSince(start), e.getMessage());
    }
  }

  private void sendPreview(ServletWebRequest request, HttpServletResponse response, Instant start,
      int requestId, Resource resource) {
    if (checkNotModified(request, resource.getCreatedAt())) {
      logger.debug("Resource preview for requestId = {} is cached by client; handled in {} ms",
          requestId, millisSince(start));
    } else {
      // Order: a preview being generated, then a stored one, then the original resource.
      byte[] preview = mediaProcessor.awaitGenerated(resource);
      if (preview == null) {
        preview = resourcesDao.getPreview(resource.getId());

        if (preview == null) {
          logger.error("Preview not found for requestId = {}, resource id = {}, sending original "
              + "image", requestId, resource.getId());
          // Falls back to the original, so the client still gets an image instead of an error.
          sendSharedResource(request, response, start, requestId, resource);
          return;
        }
      }

      response.setContentLength(preview.length);
      // The preview is sent with the original resource's content type.
      response.setContentType(resource.getType().getValue());

      try (OutputStream outputStream = response.getOutputStream()) {
        outputStream.write(preview);
        logger.debug("Sent resource preview for requestId = {} in {} ms", requestId,
            millisSince(start));
      } catch (IOException e) {
        logger.warn("Sending resource preview for requestId = {} failed after {} ms ({})",
            requestId, millisSince(start), e.getMessage());
      }
    }

  }

  /**
   * Создает ключ для доступа к ресурсам портала.
   *
   * @param nameStr название ресурса, как оно хранится в базе данных
   * @param portalName название портала
   * @param lang язык портала
   */
  private LinkKey createLinkKey(String nameStr, String portalName, String lang) throws
      RuntimeException {
    // Callers map IllegalArgumentException from these lookups to 400.
    final LinkName name = LinkName.byValue(nameStr);
    final PortalLanguage language = PortalLanguage.byTag(lang);

    // An unknown portal name gives null here and NullPointerException below, which callers map to
    // 404.
    final Portal dbPortal = portalsDao.findByName(portalName);
    Objects.requireNonNull(dbPortal);

    return new LinkKey(dbPortal.getId(), name, language);
  }

  /**
   * Проверяет заголовок If modified since и возвращает результат проверки.
   *
   * @param request запрос
   * @param lastModified время последнего изменения
   */
  private boolean checkNotModified(ServletWebRequest request, Instant lastModified) {
    // True means the client copy is current; Spring has then set status 304 and the caller must
    // not write a body.
    return request.checkNotModified(lastModified.toEpochMilli());
  }

  private boolean checkReferer(HttpServletRequest request, PortalResource portalResource) {
    // Without a configured checker every referer is accepted.
    return refererChecker == null || refererChecker.check(request, portalResource);
  }

  private static long millisSince(Instant start) {
    return Duration.between(start, Instant.now()).toMillis();
  }
}
