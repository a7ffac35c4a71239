package org.cyberix.portal.jetty;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.util.resource.Resource;

/**
 * Answers every request under its context path with one HTML page of the web application
 * directory, e.g. the warm-up page shown while the real context starts.
 */
public class SinglePageHandler extends ContextHandler {

    /**
     * @param contextPath путь контекста
     * @param page        путь страницы внутри webapp, например "html/warmup.html"
     * @param webapp      каталог веб-приложения
     */
    public SinglePageHandler(String contextPath, String page, String webapp) {
        super(contextPath);
        setBaseResource(Resource.newResource(new File(webapp)));
        setHandler(new AbstractHandler() {
            @Override
            public void handle(String target, Request baseRequest, HttpServletRequest request,
                               HttpServletResponse response) throws IOException {
                response.setContentType(MimeTypes.Type.TEXT_HTML_UTF_8.asString());
                getBaseResource().addPath(page).writeTo(response.getOutputStream(), 0, -1);
                baseRequest.setHandled(true);
            }
        });
    }
}
