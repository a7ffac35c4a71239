package org.cyberix.portal.jetty;

import java.util.EnumSet;
import java.util.function.Consumer;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.MultipartConfigElement;

import org.eclipse.jetty.jsp.JettyJspServlet;
import org.eclipse.jetty.servlet.ErrorPageErrorHandler;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * Собирает контекст веб-приложения для Jetty: filters in the order they are added, the JSP servlet,
 * Spring dispatcher servlets, error pages and the session timeout.
 */
public final class ContextBuilder {

    private final ServletContextHandler context;

    private ContextBuilder(int options) {
        this.context = new ServletContextHandler(options);
    }

    /**
     * @param options опции контекста, например {@link ServletContextHandler#SESSIONS}
     */
    public static ContextBuilder forOptions(int options) {
        return new ContextBuilder(options);
    }

    public ContextBuilder configure(Consumer<ServletContextHandler> configurer) {
        configurer.accept(context);
        return this;
    }

    public ContextBuilder withFilter(Filter filter, String pathSpec, EnumSet<DispatcherType> dispatches) {
        context.addFilter(new FilterHolder(filter), pathSpec, dispatches);
        return this;
    }

    /**
     * The name matters for filters that look up a bean by their own name, such as
     * DelegatingFilterProxy.
     */
    public ContextBuilder withFilter(String name, Filter filter, String pathSpec, EnumSet<DispatcherType> dispatches) {
        FilterHolder holder = new FilterHolder(filter);
        holder.setName(name);
        context.addFilter(holder, pathSpec, dispatches);
        return this;
    }

    /**
     * Maps *.jsp to the Jasper servlet. Jasper itself is started by {@link GenericServer.JspStarter},
     * which the context must hold as a bean.
     */
    public ContextBuilder withJspHolder() {
        ServletHolder jsp = new ServletHolder("jsp", JettyJspServlet.class);
        jsp.setInitOrder(0);
        jsp.setInitParameter("fork", "false");
        jsp.setInitParameter("xpoweredBy", "false");
        jsp.setInitParameter("compilerSourceVM", "1.8");
        jsp.setInitParameter("compilerTargetVM", "1.8");
        context.addServlet(jsp, "*.jsp");
        return this;
    }

    /**
     * Adds a DispatcherServlet whose own XmlWebApplicationContext is loaded from the servlet's
     * config location; the root context of the web application is its parent.
     */
    public ContextBuilder withSpringServlet(SpringServlet servlet) {
        ServletHolder holder = new ServletHolder(servlet.name, DispatcherServlet.class);
        holder.setInitParameter(ContextLoader.CONFIG_LOCATION_PARAM, servlet.configLocation);
        holder.setInitOrder(1);
        // Multipart forms (uploads) are parsed by the container, as MultipartFilter and the
        // controllers taking files expect.
        holder.getRegistration().setMultipartConfig(new MultipartConfigElement(""));
        for (String pathSpec : servlet.pathSpecs) {
            context.addServlet(holder, pathSpec);
        }
        return this;
    }

    public ContextBuilder withErrorMapping(ErrorMapping errorMapping) {
        context.setErrorHandler(errorMapping.errorHandler);
        return this;
    }

    /**
     * @param seconds время жизни неактивной сессии, в секундах
     */
    public ContextBuilder withSessionTimeout(int seconds) {
        context.getSessionHandler().setMaxInactiveInterval(seconds);
        return this;
    }

    public ServletContextHandler build() {
        return context;
    }

    /**
     * Описание сервлета Spring MVC: name, XML config location and the path specs it serves.
     */
    public static final class SpringServlet {
        private final String name;
        private String configLocation;
        private String[] pathSpecs = new String[0];

        public SpringServlet(String name) {
            this.name = name;
        }

        public SpringServlet withConfigLocation(String configLocation) {
            this.configLocation = configLocation;
            return this;
        }

        public SpringServlet withPathSpecs(String[] pathSpecs) {
            this.pathSpecs = pathSpecs;
            return this;
        }
    }

    /**
     * Страницы ошибок: by exception type or by HTTP status.
     */
    public static final class ErrorMapping {
        private final ErrorPageErrorHandler errorHandler = new ErrorPageErrorHandler();

        public ErrorMapping map(Class<? extends Throwable> exceptionClass, String uri) {
            errorHandler.addErrorPage(exceptionClass, uri);
            return this;
        }

        public ErrorMapping map(int status, String uri) {
            errorHandler.addErrorPage(status, uri);
            return this;
        }
    }
}
