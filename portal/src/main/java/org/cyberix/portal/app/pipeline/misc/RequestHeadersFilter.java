/*
 * Servlet filter that wraps every request so that headers defined in a properties file look as if
 * the client had sent them. The file is read once when the filter starts. A header the client
 * actually sent takes precedence for single-value reads, and for multi-value reads the file value
 * is appended after the client's values.
 */
package org.cyberix.portal.app.pipeline.misc;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.stereotype.Component;

@Component
public class RequestHeadersFilter implements Filter {

  private static final String PROPERTIES_FILE = "/etc/cyberix-portal/headers.properties";

  /**
   * Set once in init and only read afterwards; empty when the file is missing or unreadable.
   * Lookups use the exact key spelling from the file.
   */
  private Map<String, String> additionalHeaders;

  @Override
  public void init(FilterConfig filterConfig) {
    additionalHeaders = readProperties(PROPERTIES_FILE);
  }

  private static Map<String, String> readProperties(String propertiesFilePath) {
    InputStream propertiesFileStream = null;
    try {
      // A missing file leaves the stream null, which leads to the empty map below.
      propertiesFileStream = new FileInputStream(propertiesFilePath);
    } catch (FileNotFoundException ignored) {
    }

    if (propertiesFileStream != null) {
      // Try-with-resources closes the file stream whether loading succeeds or fails.
      try (InputStream stream = propertiesFileStream) {
        final Properties headers = new Properties();
        headers.load(propertiesFileStream);

        return headers.entrySet().stream().collect(
            Collectors.toMap(e -> (String) e.getKey(), e -> (String) e.getValue()));
      } catch (IOException | RuntimeException ignored) {
      }
    }

    return Collections.emptyMap();
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException {
    chain.doFilter(new AdditionalHeadersWrapper(request), response);
  }

  @Override
  public void destroy() {
  }

  private class AdditionalHeadersWrapper extends HttpServletRequestWrapper {

    AdditionalHeadersWrapper(ServletRequest request) {
      super((HttpServletRequest) request);
    }

    @Override
    public String getHeader(String name) {
      // Example: if the client sent no "X-A" and the file has X-A=1, this returns "1"; if the
      // client sent X-A=2, it returns "2".
      return ObjectUtils.defaultIfNull(super.getHeader(name), additionalHeaders.get(name));
    }

    @Override
    public Enumeration<String> getHeaders(String name) {
      // The client's values come first and the file value is appended last.
      final ArrayList<String> headers = Collections.list(super.getHeaders(name));
      final String extraValue = additionalHeaders.get(name);
      if (extraValue != null) {
        headers.add(extraValue);
      }
      return Collections.enumeration(headers);
    }

    @Override
    public Enumeration<String> getHeaderNames() {
      final List<String> names = Collections.list(super.getHeaderNames());
      // A name that both the client and the file define is listed twice.
      names.addAll(additionalHeaders.keySet());
      return Collections.enumeration(names);
    }

    @Override
    public int getIntHeader(final String name) {
      final int headerValue = super.getIntHeader(name);
      // The servlet API returns -1 for an absent header, so the file value is parsed only then. A
      // client header whose value really is -1 is also replaced when the file defines that name.
      if (headerValue == -1 && additionalHeaders.containsKey(name)) {
        return Integer.parseInt(additionalHeaders.get(name));
      }
      return headerValue;
    }
  }
}
