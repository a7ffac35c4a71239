package org.cyberix.portal.log;

import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.server.AbstractNCSARequestLog;
import org.eclipse.jetty.server.RequestLogWriter;

/**
 * Класс для логирования запросов в формате Common Log Format
 * (используется по умолчанию при логировании запросов в Jetty).
 *
 * <p>Данный класс перенаправляет логи в класс-логгер Log4j.
 */

public class NCSARequestLogger extends AbstractNCSARequestLog {

  private final Logger accessLogger;

  public NCSARequestLogger(Logger accessLogger) {
    super(new RequestLogWriter());
    this.accessLogger = accessLogger;

    // Extended format adds the referer and user agent. The next two calls add the server name and
    // the request latency.
    setExtended(true);
    setLogServer(true);
    setLogLatency(true);
  }

  @Override
  public void write(String requestEntry) {
    // Each formatted line goes to the Log4j logger at that logger's configured level.
    accessLogger.log(accessLogger.getLevel(), requestEntry);
  }

  @Override
  protected boolean isEnabled() {
    return true;
  }
}
