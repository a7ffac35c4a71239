package org.cyberix.portal.web;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.portal.core.Resource;
import org.jetbrains.annotations.NotNull;
import org.springframework.http.HttpHeaders;
import org.springframework.web.context.request.ServletWebRequest;

/**
 * Вспомогательные функции для поддержки функции "пересылка части файла" HTTP. Используется при "перемотке" аудио/видео файлов.
 */
public final class HttpRangeSupport {

  // строка-разделитель частей контента при пересылке ответа с несколькими диапазонами
  private static final String MULTIPART_BOUNDARY = "MULTIPART_BOUNDARY";

  // в MULTIPART_BOUNDARY нет спецсимволов, поэтому можно использовать как есть
  public static final String MULTIPART_BYTERANGES =
      "multipart/byteranges; boundary=" + MULTIPART_BOUNDARY;

  /**
   * Вспомогательный класс для нормализованного представления {@link org.springframework.http.HttpRange}, то есть диапазона,
   * который в числах привязан к конкретному размеру документа.
   */
  public static final class HttpRange {

    private final int start;
    private final int end;
    private final int length;
    private final int total;

    /**
     * Example: "bytes=0-99" on a 1000-byte resource gives start 0, end 99, length 100, total 1000.
     * Positions or sizes beyond Integer.MAX_VALUE throw ArithmeticException, not
     * HttpRangeException.
     */
    HttpRange(org.springframework.http.HttpRange range, Resource resource) {
      final long resourceSize = resource.getSize();
      this.start = Math.toIntExact(range.getRangeStart(resourceSize));
      this.end = Math.toIntExact(range.getRangeEnd(resourceSize));
      // Both ends are inclusive, hence the +1.
      this.length = this.end - this.start + 1;
      // размер документа должен помещаться в int
      this.total = Math.toIntExact(resourceSize);

      // проверка корректности диапазона
      if (this.start < 0 || this.start > this.end || this.length > this.total) {
        throw new HttpRangeException();
      }
    }

    public int getStart() {
      return start;
    }

    public int getEnd() {
      return end;
    }

    public int getLength() {
      return length;
    }

    public int getTotal() {
      return total;
    }

    /**
     * Строковое представление диапазона, подходящее для отправки в заголовке <code>Content-Range</code>.
     *
     * @return {@link String}
     */
    @Override
    public String toString() {
      // Example: "bytes 0-99/1000".
      return "bytes " + start + '-' + end + '/' + total;
    }
  }

  /**
   * Исключение, генерируемое {@link HttpRange} при наличии ошибки в создании диапазона.
   */
  public static final class HttpRangeException extends RuntimeException {

  }

  /**
   * Предоставляет безопасный (для сервера) и удобный вид диапазонов в {@link HttpRange}.
   *
   * @param request запрос
   * @param resource документ, для которого запрашиваются диапазоны байтов
   *
   * @return массив объектов {@link HttpRange}
   */
  @NotNull
  public static List<HttpRange> getRanges(ServletWebRequest request, Resource resource)
      throws HttpRangeException {
    final String rangeStr = request.getHeader(HttpHeaders.RANGE);
    // An absent header throws NullPointerException; callers only come here when Range is present.
    Objects.requireNonNull(rangeStr, "Range header not found");

    // пустой заголовок Range означает весь документ
    if (StringUtils.isBlank(rangeStr)) {
      return Collections.singletonList(getFullRange(resource));
    }

    // Malformed syntax makes parseRanges throw IllegalArgumentException, which is not turned into
    // HttpRangeException.
    final List<HttpRange> ranges = org.springframework.http.HttpRange.parseRanges(rangeStr)
        .stream()
        .map(range -> new HttpRange(range, resource))
        .collect(Collectors.toList());

    if (ranges.isEmpty()) {
      throw new RuntimeException(
          "Range header value \"" + rangeStr + "\" was parsed into empty range list");
    }

    return ranges;
  }

  /**
   * Диапазон, возвращающий весь документ целиком (включая случаи, если Range отсутствует в запросе).
   *
   * @param resource документ
   *
   * @return {@link HttpRange}
   */
  @NotNull
  public static HttpRange getFullRange(Resource resource) {
    // An open range from byte 0 covers bytes 0 to size-1 of the resource.
    final org.springframework.http.HttpRange range = org.springframework.http.HttpRange.createByteRange(
        0);
    return new HttpRange(range, resource);
  }

  /**
   * Writes the boundary, Content-Type and Content-Range lines and the blank line that must precede
   * each part; flushed so they reach the stream before the part's raw bytes are written to it
   * directly.
   */
  public static void startMultipartEntry(HttpRange range, Resource resource, OutputStream stream) {
    // writer не закрывается, чтобы не закрыть поток ответа
    final PrintWriter writer = new PrintWriter(
        new OutputStreamWriter(stream, Charset.defaultCharset()));

    writer.print("\r\n--" + MULTIPART_BOUNDARY + "\r\n");
    writer.print("Content-Type: " + resource.getType().getValue() + "\r\n");
    writer.print("Content-Range: " + range.toString() + "\r\n");
    writer.print("\r\n");
    writer.flush();
  }

  public static void closeMultipartBody(OutputStream stream) {
    // Closing this writer also closes the response stream, so the closing boundary must be the
    // last thing written.
    try (final PrintWriter writer = new PrintWriter(
        new OutputStreamWriter(stream, Charset.defaultCharset()))) {

      writer.write("\r\n--" + MULTIPART_BOUNDARY + "--");
      writer.write("\r\n");
      writer.flush();
    }
  }

  // служебный класс, экземпляры не создаются
  private HttpRangeSupport() {
    throw new UnsupportedOperationException();
  }
}
