package org.cyberix.portal.web;

import javax.servlet.http.HttpServletRequest;

import org.cyberix.portal.core.PortalResource;

/**
 * Проверка заголовка Referer перед выдачей ресурса портала.
 */
public interface RefererChecker {

    /**
     * @return {@code true}, если ресурс можно отдать по этому запросу
     */
    boolean check(HttpServletRequest request, PortalResource resource);
}
