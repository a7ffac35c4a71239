package org.cyberix.portal.admin.locale;

import java.util.Locale;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.cyberix.portal.web.commons.CyberixSessionLocaleResolver;
import org.springframework.web.servlet.LocaleResolver;

/**
 * Выбирает подходящую имплементацию {@link LocaleResolver}. В зависимости от атрибутов запроса
 * используется {@link #epDemoLocaleResolver} или {@link #constructorLocaleResolver}.
 */
public class ConstructorLocaleResolver implements LocaleResolver {
  /**
   * Путь, по которому открывается демо-версия портала. Нужен для раздельной локализации
   * конструктора и демо-версии портала.
   */
  public static final String EP_DEMO_CONTEXT_PATH = "/ep-demo";

  /**
   * The demo resolver stores locale and timezone under its own attribute names, kept apart from
   * constructorLocaleResolver.
   */
  private final LocaleResolver epDemoLocaleResolver;
  private final LocaleResolver constructorLocaleResolver =
      new CyberixSessionLocaleResolver();

  public ConstructorLocaleResolver() {
    epDemoLocaleResolver = new CyberixSessionLocaleResolver("ep-demo-locale-attribute", "ep-demo-timezone-attribute");

  }


  @Override
  public Locale resolveLocale(HttpServletRequest request) {
    return getProperLocaleResolver(request).resolveLocale(request);
  }

  @Override
  public void setLocale(HttpServletRequest request, HttpServletResponse response, Locale locale) {
    getProperLocaleResolver(request).setLocale(request, response, locale);
  }

  /**
   * Получение правильного выбора локали для запроса
   * @param request object of HTTP servlet request
   * @return epDemoLocaleResolver, если servlet path, URI запроса или исходный URI перенаправленного
   *         запроса содержит EP_DEMO_CONTEXT_PATH, иначе constructorLocaleResolver.
   */
  private LocaleResolver getProperLocaleResolver(HttpServletRequest request) {
    // The servlet container sets this attribute only on forwarded requests; otherwise it is null,
    // hence the Optional below.
    String originalUrl = (String) request.getAttribute("javax.servlet.forward.request_uri");

    // This is a substring match, not a prefix match: a path such as "/admin/ep-demo/x" also
    // selects the demo resolver.
    return request.getServletPath().contains(EP_DEMO_CONTEXT_PATH) || request.getRequestURI().contains(EP_DEMO_CONTEXT_PATH)
        || Optional.ofNullable(originalUrl).map(url -> url.contains(EP_DEMO_CONTEXT_PATH)).orElse(false)
        ? epDemoLocaleResolver
        : constructorLocaleResolver;

  }
}
