package org.cyberix.portal.admin.elvis.exception;

import org.springframework.http.HttpStatus;

/**
 * Исключение, возникающее при обработке запросов к {@code ElvisAPI}.
 */
public class ElvisException extends Exception {

  /** Определение типа HTTP ответа на прерванный запрос. */
  private final HttpStatus httpCode;

  /**
   * Конструктор исключения ElvisException.
   *
   * @param status - {@link HttpStatus} - тип прерывания запроса.
   * @param message - сообщение
   * @param cause - причина исключения
   */
  public ElvisException(HttpStatus status, String message, Throwable cause) {
    super(message, cause);
    // The status travels with the exception and getHttpCode returns it unchanged. It is never
    // derived from the message or the cause.
    this.httpCode = status;
  }

  /**
   * Конструктор, подставляющий null в поле {@code cause}.
   *
   * @param status - {@link HttpStatus} - тип прерывания запроса.
   * @param message - сообщение
   */
  public ElvisException(HttpStatus status, String message) {
    // Same as the three-argument form with no cause.
    super(message, null);
    this.httpCode = status;
  }

  /**
   * Геттер для поля {@link #httpCode}.
   *
   * @return  Возвращает данные об ошибке в виде {@link HttpStatus}
   */
  public HttpStatus getHttpCode() {
    return httpCode;
  }
}
