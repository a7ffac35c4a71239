/*
 * Servlet context listener that, on startup, loads the jradius attribute dictionary, registers
 * ImageIO plugins and starts the root Spring context only when none is attached yet. On shutdown
 * it closes the context first and then stops the MySQL driver's connection-cleanup thread.
 */
package org.cyberix.portal.commons;

import com.mysql.jdbc.AbandonedConnectionCleanupThread;

import javax.imageio.ImageIO;
import javax.servlet.ServletContextEvent;

import net.jradius.packet.attribute.AttributeFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Класс отвечает за старт и остановку контекста
 */
@Component
public class ServerContextListener extends ContextLoaderListener {

    private static final Logger logger = LogManager.getFormatterLogger();

    @Override
    public void contextInitialized(ServletContextEvent servletContextEvent) {
        // The dictionary class is named as a string and loaded before any Spring beans start.
        AttributeFactory.loadAttributeDictionary("net.jradius.dictionary.AttributeDictionaryImpl");
        // Регистрация плагинов ImageIO
        ImageIO.scanForPlugins();
        // Under the Jetty launchers this listener loads the root context; under Spring Boot it exists already
        if (WebApplicationContextUtils.getWebApplicationContext(servletContextEvent.getServletContext()) == null) {
            super.contextInitialized(servletContextEvent);
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent servletContextEvent) {
        super.contextDestroyed(servletContextEvent);
        // Stops the MySQL driver's cleanup thread after the context is closed, so no driver thread
        // is left running once the web application stops.
        AbandonedConnectionCleanupThread.uncheckedShutdown();
        logger.info("Application context destroyed");
    }

}
