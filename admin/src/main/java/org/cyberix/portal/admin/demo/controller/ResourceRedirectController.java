package org.cyberix.portal.admin.demo.controller;

import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Данный контроллер выполняет редирект от путей, по которым в демо-приложении ранее раздавались ресурсы к путям
 * по которым раздача ресурсов осуществляется сейчас.
 */
@Controller
public class ResourceRedirectController {

    /**
     * Путь для раздачи ресурса по id
     * @param resourceIdentifier идентификатор ресурса
     * @param response            ответ на запрос
     */
    @RequestMapping("/download/shared/{id:.+}")
    public void downloadByIdRedirect(@PathVariable("id") final String resourceIdentifier,
                                     final HttpServletResponse response) {
        redirect("/epadmin/download/" + resourceIdentifier, response);
    }

    /**
     * Старый путь для раздачи ресурса по идентификатору
     * @param resourceIdentifier идентификатор ресурса
     * @param response            ответ на запрос
     */
    @RequestMapping("/download/{id:.+}")
    public void downloadByOldUrlRedirect(@PathVariable("id") final String resourceIdentifier,
                                         final HttpServletResponse response)  {
        redirect("/epadmin/download/" + resourceIdentifier, response);
    }

    /**
     * Путь для раздачи общего ресурса по имени ссылки
     * @param portalIdentifier идентификатор портала
     * @param languageCode     языковой код
     * @param textIdentifier   имя ссылки ресурса
     * @param response         ответ на запрос
     */
    @RequestMapping("/download/shared/{portal:.+}/{lang:.+}/{linkName:.+}")
    public void getSharedResource(@PathVariable("portal") final String portalIdentifier,
                                  @PathVariable("lang") final String languageCode,
                                  @PathVariable("linkName") final String textIdentifier,
                                  final HttpServletResponse response) {
        redirect(String.format("/epadmin/download/shared/%s/%s/%s", portalIdentifier, languageCode, textIdentifier), response);
    }

    /**
     * Путь для раздачи ресурса по псевдониму
     * @param portalIdentifier   идентификатор портала
     * @param languageCode       языковой код
     * @param resourceIdentifier псевдоним ресурса
     * @param response           ответ на запрос
     */
    @RequestMapping("/download/{portal:.+}/{locale:.+}/{alias:.+}")
    public void downloadByAliasRedirect(@PathVariable("portal") final String portalIdentifier,
                                        @PathVariable("locale") final String languageCode,
                                        @PathVariable("alias") final String resourceIdentifier,
                                        final HttpServletResponse response) {
        redirect(String.format("/epadmin/download/%s/%s/%s", portalIdentifier, languageCode, resourceIdentifier), response);
    }

    private void redirect(final String redirectUrl, final HttpServletResponse response) {
        response.setHeader("Location", redirectUrl);
        // 301 Moved Permanently
        response.setStatus(301);
    }
}
