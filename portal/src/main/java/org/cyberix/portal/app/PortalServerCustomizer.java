/*
 * Adds an access-log request logger to the embedded Jetty server, set up from the Log4j logger
 * config named "AccessLogger". customize registers configureAccessLog as a Jetty server
 * customizer, which receives the server. If that logger has no config of its own or its level is
 * OFF, no request log is set. Otherwise its "format" property picks a custom or NCSA logger, and
 * its other properties turn features on or off.
 */
package org.cyberix.portal.app;

import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.Property;
import org.eclipse.jetty.server.Server;
import org.cyberix.portal.log.CustomRequestLogger;
import org.cyberix.portal.log.NCSARequestLogger;
import org.springframework.boot.web.embedded.jetty.JettyServerCustomizer;
import org.springframework.boot.web.embedded.jetty.JettyServletWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.stereotype.Component;

@Component
public class PortalServerCustomizer implements WebServerFactoryCustomizer<JettyServletWebServerFactory> {

    @Override
    public void customize(final JettyServletWebServerFactory factory) {
        factory.addServerCustomizers(new JettyServerCustomizer[]{this::configureAccessLog});
    }

    private void configureAccessLog(final Server server) {
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);

        Configuration configuration = ctx.getConfiguration();

        // When no exact config exists, Log4j returns the nearest parent config, such as the root
        // logger, so the name check below catches that case.
        LoggerConfig loggerConfig = configuration.getLoggerConfig("AccessLogger");

        if (!loggerConfig.getName().equals("AccessLogger")) {
            return;
        }

        if (loggerConfig.getLevel().equals(Level.OFF)) {
            return;
        }

        Logger accessLogger =  LogManager.getFormatterLogger("AccessLogger");

        // Duplicate property names would make toMap throw IllegalStateException.
        Map<String, String> properties = loggerConfig.getProperties().keySet().stream()
                .collect(Collectors.toMap(Property::getName, Property::getValue));

        String format = properties.get("format");
        // A missing flag counts as true. Only a value equal to EPCons.FALSE, ignoring case, turns
        // a feature off.
        boolean logCookies = !EPCons.FALSE.equalsIgnoreCase(properties.getOrDefault("cookies", "true"));
        boolean logHeaders = !EPCons.FALSE.equalsIgnoreCase(properties.getOrDefault("headers", "true"));
        boolean logBras = !EPCons.FALSE.equalsIgnoreCase(properties.getOrDefault("bras", "true"));

        // Only "custom", in any case, selects CustomRequestLogger. A missing or other format falls
        // through to NCSA.
        if ("custom".equalsIgnoreCase(format)) {
            CustomRequestLogger logger = new CustomRequestLogger(accessLogger);

            logger.setLogCookies(logCookies);
            logger.setLogHeaders(logHeaders);
            logger.setLogBras(logBras);

            server.setRequestLog(logger);
        } else {
            // The headers and bras flags are read but not applied here, because this logger only
            // takes the cookie flag.
            NCSARequestLogger logger = new NCSARequestLogger(accessLogger);

            logger.setLogCookies(logCookies);

            server.setRequestLog(logger);
        }
    }
}
