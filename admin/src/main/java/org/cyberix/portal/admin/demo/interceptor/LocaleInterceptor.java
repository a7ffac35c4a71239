/*
 * Reads an optional "locale" request parameter before each handled request and, when it is not
 * blank, sets the current locale to the language that PortalLanguage.byTag returns for it; the
 * request always proceeds.
 */
package org.cyberix.portal.admin.demo.interceptor;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.tools.LocaleUtils;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class LocaleInterceptor extends HandlerInterceptorAdapter {

  @Override
  public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
    String langTag = request.getParameter("locale");
    if (StringUtils.isNotBlank(langTag)) {
      try {
        LocaleUtils.setCurrent(PortalLanguage.byTag(langTag), true);
      } catch (IllegalArgumentException ignored) {
      }
    };

    return true;
  }
}
