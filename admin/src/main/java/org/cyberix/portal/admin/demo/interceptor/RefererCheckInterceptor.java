/*
 * Admits a request only when its Referer header parses as a URL whose path matches one of two
 * allowed patterns. A missing or empty header returns false, which stops the handler chain without
 * raising an error. A malformed URL or an unmatched path throws BadRequestException, and an
 * unmatched path is also logged as a warning first.
 */
package org.cyberix.portal.admin.demo.interceptor;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.web.commons.exceptions.BadRequestException;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

@Component
public class RefererCheckInterceptor extends HandlerInterceptorAdapter {
  private static final Logger logger = LogManager.getFormatterLogger(RefererCheckInterceptor.class);

  /**
   * After "/epadmin" comes exactly one non-letter, an optional slash, then no further slash:
   * "/epadmin/" and "/epadmin/users" match, while "/epadmin", "/epadminx" and "/epadmin/a/b" do
   * not.
   */
  private static final Pattern PATH_EPADMIN = Pattern.compile("^/epadmin[^a-zA-Z][/]?[^/]*?$");
  private static final Pattern PATH_EPDEMO = Pattern.compile("^/ep-demo/.*");

  private static final Pattern[] ALLOWED_PATHS = new Pattern[]{PATH_EPADMIN, PATH_EPDEMO};

  @Override
  public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
      String referer = request.getHeader("referer");

      if (StringUtils.isEmpty(referer)) {
        return false;
      }

      try {
        URL url = new URL(referer);
        String path = url.getPath();
        if (Arrays.stream(ALLOWED_PATHS).noneMatch((x) -> x.matcher(path).matches())) {
          logger.warn("Referer %s doesn't have any match", referer);
          throw new BadRequestException();
        }
      } catch (MalformedURLException e) {
        throw new BadRequestException(e);
      }

      return true;
  }
}
