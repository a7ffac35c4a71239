package org.cyberix.portal.demo.controller;

import javax.servlet.http.HttpServletResponse;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 *  Контроллер постоянных (301) редиректов на адреса загрузки ресурсов.
 */
@Controller
@Lazy
public class ResourceRedirectController {

    /**
     * Редирект урлов вида "/download/shared/{resourceId}.ext"
     *
     * @param id       содержит идентификатор ресурса и расширение
     * @param response ответ сервера
     */
    @RequestMapping("/download/shared/{id:.+}")
    public void downloadByIdRedirect(@PathVariable("id") String id, HttpServletResponse response) {
        // The ".+" pattern keeps the file extension in the id. Without it, Spring's suffix
        // matching would cut the path variable at the last dot.
        redirect("/epadmin/portal/download/" + id, response);
    }

    /**
     * Редирект урлов вида "/download/{resourceId}.ext"
     *
     * @param id       содержит идентификатор ресурса и расширение
     * @param response ответ сервера
     */
    @RequestMapping(value = "/download/{id:.+}")
    public void downloadByOldUrlRedirect(@PathVariable("id") String id, HttpServletResponse response) {
        // The old URL form redirects to the same target as the shared form above.
        redirect("/epadmin/portal/download/" + id, response);
    }

    /**
     * Редирект урлов вида "/download/shared/{portal}/{lang}/{linkName}"
     *
     * @param portalAlias алиас экземпляра Портала
     * @param locale      код языка
     * @param linkName    именование ссылки на ресурс
     * @param response    ответ сервера
     */
    @RequestMapping(value = "/download/shared/{portal:.+}/{lang:.+}/{linkName:.+}")
    public void getSharedResource(
        @PathVariable("portal") String portalAlias,
        @PathVariable("lang") String locale,
        @PathVariable("linkName") String linkName,
        HttpServletResponse response
    ) {
        // Unlike the other handlers, this target has no "/portal" segment.
        final String redirectUrl = String.format("/epadmin/download/shared/%s/%s/%s",
            portalAlias, locale, linkName);
        redirect(redirectUrl, response);
    }

    /**
     * Редирект урлов вида "/download/{portal}/{locale}/{alias}"
     *
     * @param portalAlias алиас экземпляра Портала
     * @param locale      код языка
     * @param linkName    именование ссылки на ресурс
     * @param response    ответ сервера
     */
    @RequestMapping("/download/{portal:.+}/{locale:.+}/{alias:.+}")
    public void downloadByAliasRedirect(
        @PathVariable("portal") String portalAlias,
        @PathVariable("locale") String locale,
        @PathVariable("alias") String linkName,
        HttpServletResponse response
    ) {
        final String redirectUrl = String.format("/epadmin/portal/download/%s/%s/%s",
            portalAlias, locale, linkName);
        redirect(redirectUrl, response);
    }

    private void redirect(String redirectUrl, HttpServletResponse response) {
        // The Location value is a path relative to the server root, and no body is written.
        response.setHeader("Location", redirectUrl);
        // A 301 is permanent, so clients and proxies may cache it. Changing a target later may not
        // reach clients that already followed it.
        response.setStatus(HttpServletResponse.SC_MOVED_PERMANENTLY);
    }
}
