/*
 * Starts an embedded Jetty server for the portal constructor. It reads command-line options and a
 * Typesafe config file, opens HTTP and HTTPS connectors, and serves a single warm-up page while
 * two Spring web contexts start. The main context is mounted at the root with security, logging,
 * multipart and encoding filters and a dispatcher servlet under /epadmin; the demo context is
 * mounted at /ep-demo. Both contexts use one scratch directory under the system temp dir. Once
 * both contexts have started they are added to the server and the warm-up handler is removed, and
 * the calling thread then blocks until the server stops.
 */
package org.cyberix.portal.admin;

import static javax.servlet.DispatcherType.ERROR;
import static javax.servlet.DispatcherType.FORWARD;
import static javax.servlet.DispatcherType.INCLUDE;
import static javax.servlet.DispatcherType.REQUEST;

import com.typesafe.config.Config;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.ServletContext;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.web.Log4jServletFilter;
import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.resource.Resource;
import org.cyberix.portal.ApplicationVersion;
import org.cyberix.portal.admin.filter.EncodingFilter;
import org.cyberix.portal.commons.ServerContextListener;
import org.cyberix.portal.demo.filter.SetCharacterEncodingFilter;
import org.cyberix.portal.jetty.ContextBuilder;
import org.cyberix.portal.jetty.GenericServer;
import org.cyberix.portal.jetty.SinglePageHandler;
import org.cyberix.softwlc.springboot.typesafe.ConfigUtils;
import org.springframework.security.web.session.HttpSessionEventPublisher;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.request.RequestContextListener;
import org.springframework.web.filter.DelegatingFilterProxy;
import org.springframework.web.multipart.support.MultipartFilter;

/**
 * Option parsing, connector setup, the handler list, onServerStarted and the server field used in
 * start all come from GenericServer.
 */
public final class ConstructorServer extends GenericServer {

    private static final Logger logger = LogManager.getFormatterLogger();

    /**
     * The warm-up page and the main dispatcher mapping both use this path, so the warm-up page
     * answers the URLs the admin UI will serve once it is running.
     */
    private static final String EPADMIN_CONTEXT_PATH = "/epadmin";
    private static final String EPDEMO_CONTEXT_PATH = "/ep-demo";
    /**
     * Used when the port option is absent or is not a number.
     */
    private static final int DEFAULT_PORT = 9001;

    private ConstructorServer() {
        super("Cyberix Portal Constructor");
    }

    public static void main(String[] args) {
        try {
            final ConstructorServer server = new ConstructorServer();
            server.start(args);
        } catch (ParseException e) {
            System.exit(1);
        } catch (Exception e) {
            logger.error("Failed to start jetty server", e);
            System.exit(1);
        }
    }

    public void start(String[] args) throws Exception {
        // If the config option is missing, configPath is null and new File(null) throws a
        // NullPointerException, which main logs before exiting.
        CommandLine commandLine = parseOptions(args, new String[]{"port", "tmpdir", "webapp", "epdemo", "config"});
        String port = commandLine.getOptionValue("port");
        String tmpdir = commandLine.getOptionValue("tmpdir");
        String webapp = commandLine.getOptionValue("webapp");
        String epdemo = commandLine.getOptionValue("epdemo");
        String configPath = commandLine.getOptionValue("config");

        Config config = ConfigUtils.parseFile(new File(configPath), "default.conf");
        Config jettyConfig = config.getConfig("jetty");
        Config httpsConfig = jettyConfig.getConfig("https");

        // NumberUtils.toInt falls back to the default for null or unparsable text: "--port 8080"
        // gives 8080, while "--port abc" or no option gives 9001.
        int httpPort = NumberUtils.toInt(port, DEFAULT_PORT);
        // The HTTPS port has no fallback; Typesafe Config throws if jetty.https.port is missing.
        int httpsPort = httpsConfig.getInt("port");

        configureHttpConnector(httpPort, httpPort);
        configureHttpsConnector(httpsPort, httpsConfig);

        SinglePageHandler warmupHandler = new SinglePageHandler(EPADMIN_CONTEXT_PATH,
                "html/warmup.html", webapp);
        warmupHandler.setDisplayName("Cyberix-Portal-Constructor Warmup");
        addHandler(warmupHandler);

        try {
            // The server starts with only the warm-up handler, so clients get the warm-up page
            // while the Spring contexts below initialise.
            server.start();

            ServletContextHandler mainHandler = prepareMainContextHandler("/",
                    webapp, tmpdir);
            // Exposes the whole parsed config to the main context under this attribute name.
            mainHandler.setAttribute("application.config", config);
            // The server is already running, so each context is bound to it and started by hand.
            // It is added to the handler list only after it has fully started.
            mainHandler.setServer(server);
            mainHandler.start();

            ServletContextHandler demoHandler = prepareDemoContextHandler(epdemo, tmpdir);
            demoHandler.setServer(server);
            demoHandler.start();

            addHandler(mainHandler);
            addHandler(demoHandler);

            // Removed only after both real contexts have been added.
            removeHandler(warmupHandler);

            onServerStarted();

            // Blocks the calling thread until the server stops.
            server.join();
        } catch (Exception e) {
            logger.error("Failed to start server", e);
            // A failure during context startup also ends the JVM with status 1.
            System.exit(1);
        }
    }

    private ServletContextHandler prepareMainContextHandler(String contextPath,
                                                            String webapp,
                                                            String tmpdir) {
        File webDirectory = new File(webapp);
        // The scratch directory is the tmpdir option resolved under java.io.tmpdir; for example,
        // tmpdir "ep" with a temp dir of /tmp gives /tmp/ep. A null tmpdir makes the File
        // constructor throw a NullPointerException.
        File scratchDir = new File(new File(System.getProperty("java.io.tmpdir")).toString(),
                tmpdir);

        // An existing directory is reused; if mkdirs fails, startup aborts.
        if (!scratchDir.exists() && !scratchDir.mkdirs()) {
            throw new RuntimeException("Unable to create scratch directory: " + scratchDir);
        }

        return ContextBuilder.forOptions(ServletContextHandler.SESSIONS)
                .configure(context -> {
                    context.addEventListener(new ServerContextListener());
                    // Republishes session creation and destruction as Spring application events.
                    context.addEventListener(new HttpSessionEventPublisher());

                    // Binds each request to its handling thread so request-scoped beans and
                    // RequestContextHolder work.
                    context.addEventListener(new RequestContextListener());

                    // Настройка контекста
                    context.setContextPath(contextPath);

                    // Настройка ресурсов
                    context.setAttribute(ServletContext.TEMPDIR, scratchDir);
                    context.setBaseResource(Resource.newResource(webDirectory));
                    // Jasper looks up an InstanceManager under this attribute name to create JSP
                    // and tag instances.
                    context.setAttribute(InstanceManager.class.getName(),
                            new SimpleInstanceManager());
                    context.addBean(new GenericServer.JspStarter(context));

                    // The URL list is empty, so every class load delegates to the launcher's
                    // loader, but the context still gets a loader instance of its own.
                    context.setClassLoader(new URLClassLoader(new URL[0],
                            ConstructorServer.class.getClassLoader()));

                    // контекстные параметры
                    context.setInitParameter("contextConfigLocation",
                            "classpath:cyberixPortalConstructorContext.xml,/WEB-INF/securityConfig.xml");
                    // With "none", Jetty does not put session ids into URLs as path parameters.
                    context.setInitParameter("org.eclipse.jetty.servlet.SessionIdPathParameterName",
                            "none");
                    context.setDisplayName("Cyberix-Portal-Constructor");
                    // дефолтная страница
                    context.setWelcomeFiles(new String[]{"main.htm"});
                    // Stores the current application version in the context for use by pages.
                    context.setAttribute("version", ApplicationVersion.CURRENT);
                }).withFilter("springSecurityFilterChain", new DelegatingFilterProxy(), "/*",
                        EnumSet.allOf(DispatcherType.class))
                .withFilter(new Log4jServletFilter(), "/*",
                        EnumSet.of(REQUEST, INCLUDE, FORWARD, ERROR))
                .withFilter(new MultipartFilter(), "/*", EnumSet.of(REQUEST))
                .withFilter(new EncodingFilter(), "/*", EnumSet.of(REQUEST))
                .withJspHolder()
                .withSpringServlet(new ContextBuilder.SpringServlet("ep-admin-dispatcher")
                        .withConfigLocation("/WEB-INF/dispatcher-servlet.xml")
                        .withPathSpecs(new String[]{EPADMIN_CONTEXT_PATH + "/*"}))
                .build();
    }

    /**
     * This method uses the same tmpdir value as the main context, so both contexts share one
     * scratch directory.
     */
    private ServletContextHandler prepareDemoContextHandler(String epDemo, String tmpdir) {
        File webDirectory = new File(epDemo);
        File scratchDir = new File(new File(System.getProperty("java.io.tmpdir")).toString(),
                tmpdir);

        if (!scratchDir.exists() && !scratchDir.mkdirs()) {
            throw new RuntimeException("Unable to create scratch directory: " + scratchDir);
        }

        return ContextBuilder.forOptions(ServletContextHandler.SESSIONS)
                .configure(context -> {
                    // Builds the root application context from the contextConfigLocation init
                    // parameter set below.
                    context.addEventListener(new ContextLoaderListener());

                    context.addEventListener(new RequestContextListener());

                    // Настройка контекста
                    context.setContextPath(EPDEMO_CONTEXT_PATH);

                    // Настройка ресурсов
                    context.setAttribute(ServletContext.TEMPDIR, scratchDir);
                    // Static files and JSPs are served from the directory given by the epdemo
                    // option.
                    context.setBaseResource(Resource.newResource(webDirectory));
                    context.setAttribute(InstanceManager.class.getName(),
                            new SimpleInstanceManager());
                    context.addBean(new GenericServer.JspStarter(context));

                    context.setClassLoader(new URLClassLoader(new URL[0],
                            ConstructorServer.class.getClassLoader()));

                    // контекстные параметры
                    context.setInitParameter("contextConfigLocation",
                            "/WEB-INF/dispatcher-servlet.xml");
                    context.setInitParameter("org.eclipse.jetty.servlet.SessionIdPathParameterName",
                            "none");
                    context.setDisplayName("Cyberix-Portal-Preview");
                }).withFilter(new SetCharacterEncodingFilter(), "/*", EnumSet.of(REQUEST))
                .withJspHolder()
                .withSpringServlet(new ContextBuilder.SpringServlet("ep-demo-dispatcher")
                        .withConfigLocation("/WEB-INF/dispatcher-servlet.xml")
                        .withPathSpecs(new String[]{"/", "/portal/*"}))
                .build();
    }
}
