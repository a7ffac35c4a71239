/*
 * Starts the portal's embedded Jetty server from command-line options and a Typesafe config file.
 * start reads the options, loads the config, sets up the HTTP and HTTPS connectors and the access
 * log, then starts the server with only a warmup page. While that page answers requests, it builds
 * the main servlet context (Spring, JSP, filters, error pages), starts it, swaps it in for the
 * warmup page, and blocks until the server stops. A ParseException, or any failure during startup,
 * ends the process with exit status 1.
 */
package org.cyberix.portal.app;

import com.typesafe.config.Config;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.EnumSet;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.DispatcherType;
import javax.servlet.ServletContext;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.Property;
import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.resource.Resource;
import org.cyberix.portal.app.pipeline.misc.RelativeRedirectFilter;
import org.cyberix.portal.app.pipeline.misc.RequestHeadersFilter;
import org.cyberix.portal.commons.ServerContextListener;
import org.cyberix.portal.jetty.ContextBuilder;
import org.cyberix.portal.jetty.GenericServer;
import org.cyberix.portal.jetty.SinglePageHandler;
import org.cyberix.portal.log.CustomRequestLogger;
import org.cyberix.portal.log.NCSARequestLogger;
import org.cyberix.softwlc.springboot.typesafe.ConfigUtils;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * Starts Cyberix-Portal command line application
 */
public final class PortalServer extends GenericServer {
    private static final Logger logger = LogManager.getFormatterLogger();
    /**
     * Used when the port option is absent or not a number, because NumberUtils.toInt falls back to
     * its default then; for example "abc" or no option both give 9000.
     */
    private static final int DEFAULT_PORT = 9000;

    private PortalServer() {
        super("Cyberix Captive Portal");
    }

    public static void main(String[] args) {
        try {
            new PortalServer().start(args);
        } catch (ParseException e) {
            System.exit(1);
        } catch (Exception e) {
            logger.error("Failed to start jetty server", e);
            System.exit(1);
        }
    }

    public void start(String[] args) throws Exception {
        CommandLine commandLine = parseOptions(args,
                new String[] { "port", "tmpdir", "webapp", "config" });
        String port = commandLine.getOptionValue("port");
        String tmpdir = commandLine.getOptionValue("tmpdir");
        String webapp = commandLine.getOptionValue("webapp");
        String configPath = commandLine.getOptionValue("config");

        Config config = ConfigUtils.parseFile(new File(configPath), "default.conf");
        // The config must contain a jetty.https section with a port, otherwise getConfig or getInt
        // throws and main exits with status 1.
        Config jettyConfig = config.getConfig("jetty");
        Config httpsConfig = jettyConfig.getConfig("https");

        int httpPort = NumberUtils.toInt(port, DEFAULT_PORT);
        int httpsPort = httpsConfig.getInt("port");

        configureHttpConnector(httpPort, httpPort);
        configureHttpsConnector(httpsPort, httpsConfig);
        configureAccessLog(jettyConfig);

        // Shares the main context path, so the warmup page serves requests until the main handler
        // takes over.
        SinglePageHandler warmupHandler = new SinglePageHandler(EPCons.CONTEXT_PATH, "html/warmup.html", webapp);
        warmupHandler.setDisplayName("Cyberix-Portal Warmup");
        addHandler(warmupHandler);

        try {
            // The server is started with only the warmup handler, so the slower main context setup
            // below happens while the server already responds.
            server.start();
            ServletContextHandler mainHandler = prepareMainContextHandler(EPCons.CONTEXT_PATH, webapp, tmpdir);
            mainHandler.setAttribute("application.config", config);
            // The handler is created after the server started, so it must be linked to the server
            // and started explicitly before it is added.
            mainHandler.setServer(server);
            mainHandler.start();
            // Adding the main handler before removing the warmup one leaves no moment with nothing
            // mounted at the context path.
            addHandler(mainHandler);
            removeHandler(warmupHandler);

            onServerStarted();

            // Blocks the calling thread until the server stops.
            server.join();
        } catch (Exception e) {
            logger.error("Failed to start server", e);
            System.exit(1);
        }
    }

    /**
     * Builds the application context rooted at the webapp directory, with a scratch directory
     * under the JVM temp dir; for example tmpdir "portal" with java.io.tmpdir "/tmp" gives
     * "/tmp/portal". A missing tmpdir option makes the File constructor throw a
     * NullPointerException, which start catches and turns into exit status 1.
     */
    private ServletContextHandler prepareMainContextHandler(String contextPath, String webapp, String tmpdir) {
        File webDirectory = new File(webapp);
        File scratchDir = new File(new File(System.getProperty("java.io.tmpdir")).toString(), tmpdir);

        // Reuses an existing directory and fails fast only when creating it fails.
        if (!scratchDir.exists() && !scratchDir.mkdirs()) {
            throw new RuntimeException("Unable to create scratch directory: " + scratchDir);
        }

        return ContextBuilder.forOptions(ServletContextHandler.SESSIONS)
                .configure(context -> {
                    context.addEventListener(new ServerContextListener());
                    context.setContextPath(contextPath);
                    context.setAttribute(ServletContext.TEMPDIR, scratchDir);
                    context.setBaseResource(Resource.newResource(webDirectory));
                    context.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
                    context.addBean(new GenericServer.JspStarter(context));
                    // An empty URLClassLoader that delegates to the application class loader gives
                    // the webapp its own loader without adding any classpath entries.
                    context.setClassLoader(new URLClassLoader(new URL[0], PortalServer.class.getClassLoader()));
                    // The root Spring context is an XmlWebApplicationContext loaded from the
                    // classpath file, separate from the dispatcher servlet's own MVC config.
                    context.setInitParameter(ContextLoader.CONTEXT_CLASS_PARAM, XmlWebApplicationContext.class.getName());
                    context.setInitParameter(ContextLoader.CONFIG_LOCATION_PARAM, "classpath:cyberixPortalContext.xml");
                    // The value "none" stops Jetty from putting the session id into URLs as a path
                    // parameter.
                    context.setInitParameter("org.eclipse.jetty.servlet.SessionIdPathParameterName", "none");
                    context.setDisplayName("Cyberix-Portal");
                    context.setWelcomeFiles(new String[] { "index" });
                })
                .withFilter(new RequestHeadersFilter(), "/*", EnumSet.of(DispatcherType.REQUEST))
                .withFilter(new RelativeRedirectFilter(), "/*", EnumSet.of(DispatcherType.REQUEST))
                .withJspHolder()
                .withSpringServlet(new ContextBuilder.SpringServlet("ep-dispatcher")
                        .withConfigLocation("/WEB-INF/spring-mvc-config.xml")
                        .withPathSpecs(new String[] { "/", "/portal/*", "/index", "/error", "/404",
                                "/adv-redirect", "/adv-return", "/access-denied.jsp", "/access-limited.jsp",
                                "/poll-redirect", "/poll-return", "/internal-redirect-return" }))
                .withErrorMapping(new ContextBuilder.ErrorMapping()
                        .map(Throwable.class, "/error")
                        .map(400, "/error")
                        .map(403, "/error")
                        .map(404, "/error")
                        .map(500, "/error"))
                .withSessionTimeout(600)
                .build();
    }

    /**
     * Request logging is enabled only when the log4j configuration defines a logger named
     * AccessLogger whose level is not OFF. Its properties choose the format: "custom" selects
     * CustomRequestLogger with cookie, header and bras flags, and any other value, absent
     * included, selects NCSARequestLogger with only the cookie flag.
     */
    private void configureAccessLog(Config jettyConfig) {
        LoggerContext ctx = (LoggerContext) LogManager.getContext();
        Configuration configuration = ctx.getConfiguration();

        LoggerConfig loggerConfig = configuration.getLoggerConfig("AccessLogger");
        // getLoggerConfig falls back to the nearest ancestor, such as the root logger, when
        // AccessLogger is not configured, so the name check detects that case.
        if (loggerConfig.getName().equals("AccessLogger")
                && !loggerConfig.getLevel().equals(Level.OFF)) {

            Logger accessLogger = LogManager.getFormatterLogger("AccessLogger");
            Map<String, String> properties = loggerConfig.getProperties().keySet()
                    .stream()
                    .collect(Collectors.toMap(Property::getName, Property::getValue));

            String format = properties.get("format");
            // Each flag is true unless its property is exactly "false", ignoring case; "no" or "0"
            // still leaves it enabled.
            boolean logCookies = !"false".equalsIgnoreCase(properties.getOrDefault("cookies", "true"));
            boolean logHeaders = !"false".equalsIgnoreCase(properties.getOrDefault("headers", "true"));
            boolean logBras = !"false".equalsIgnoreCase(properties.getOrDefault("bras", "true"));

            if ("custom".equalsIgnoreCase(format)) {
                CustomRequestLogger logger = new CustomRequestLogger(accessLogger);
                logger.setLogCookies(logCookies);
                logger.setLogHeaders(logHeaders);
                logger.setLogBras(logBras);
                server.setRequestLog(logger);
            } else {
                NCSARequestLogger logger = new NCSARequestLogger(accessLogger);
                logger.setLogCookies(logCookies);
                server.setRequestLog(logger);
            }
        }
    }
}
