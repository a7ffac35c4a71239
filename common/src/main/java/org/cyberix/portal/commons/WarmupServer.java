/*
 * Runs a temporary Jetty server that serves static pages while the main application is still
 * starting. By default it serves the classpath /static folder, with html/warmup.html as the
 * welcome page. start() builds a servlet context, reads the config file path from the config.files
 * command-line option, parses that file, adds an HTTP connector and, when a readable keystore is
 * set, an HTTPS connector, and then starts Jetty. Ports and keystore path come from command-line
 * options first and from the config second. registerWarmupServerStopLifecycle passes the server to
 * a Spring lifecycle bean that stops it, so start() must run before it.
 */
package org.cyberix.portal.commons;

import com.typesafe.config.Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ErrorPageErrorHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.resource.Resource;
import org.cyberix.portal.jetty.HttpsConnector;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.boot.DefaultApplicationArguments;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.util.CollectionUtils;

import static org.apache.commons.lang3.ArrayUtils.isEmpty;
import static org.apache.commons.lang3.ArrayUtils.nullToEmpty;
import static org.apache.commons.lang3.ObjectUtils.defaultIfNull;
import static org.apache.commons.lang3.StringUtils.defaultIfBlank;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.apache.commons.lang3.math.NumberUtils.toInt;
import static org.cyberix.portal.jetty.JettyServerConstants.DEFAULT_CONFIG_FILE_NAME;
import static org.cyberix.portal.jetty.JettyServerConstants.HTTPS_SCHEME;
import static org.cyberix.portal.jetty.JettyServerConstants.JETTY_HTTPS_CONFIG;
import static org.cyberix.portal.jetty.JettyServerConstants.OPT_CONFIG;
import static org.cyberix.portal.jetty.JettyServerConstants.OPT_HTTPS_PORT;
import static org.cyberix.portal.jetty.JettyServerConstants.OPT_HTTP_PORT;
import static org.cyberix.portal.jetty.JettyServerConstants.OPT_KEYSTORE_FILE;
import static org.cyberix.softwlc.springboot.typesafe.ConfigUtils.parseFile;

public final class WarmupServer {

    private final String contextPath;
    private final String displayName;
    /**
     * Parsed in Spring's --name=value form; parseArg reads only the first value of an option.
     */
    private final DefaultApplicationArguments arguments;
    private final String[] welcomeFiles;
    private final Resource baseResource;

    /**
     * Stays null until start(); each call to start() replaces it with a new Server.
     */
    private Server server;

    public WarmupServer(@Nullable String contextPath, @Nullable String displayName, @Nullable String... runArgs) {
        this(contextPath, displayName, null, null, runArgs);
    }

    public WarmupServer(@Nullable String contextPath, @Nullable String displayName,
                        @Nullable Resource baseResource, @Nullable String[] welcomeFiles,
                        @Nullable String... runArgs) {
        this.contextPath = defaultIfBlank(contextPath, "/");
        this.displayName = defaultIfBlank(displayName, "Warmup");
        this.baseResource = defaultIfNull(baseResource, Resource.newClassPathResource("/static"));
        this.welcomeFiles = isEmpty(welcomeFiles) ? new String[]{"html/warmup.html"} : welcomeFiles;
        this.arguments = new DefaultApplicationArguments(nullToEmpty(runArgs));
    }

    @NotNull
    public Server start() throws Exception {
        // Only a running server blocks a restart; after a stop, start() builds a fresh Server.
        if (server != null && server.isStarted()) {
            throw new IllegalStateException("Server already started");
        }

        server = new Server();
        server.setHandler(buildServletHandler());

        String configPath = parseArg(OPT_CONFIG);

        // A missing or blank config.files option stops startup before any connector exists.
        if (isBlank(configPath)) {
            throw new RuntimeException(OPT_CONFIG + " argument is not set");
        }

        Config config = parseFile(new File(configPath), DEFAULT_CONFIG_FILE_NAME);

        configureHttpConnector(config);
        configureHttpsConnector(config);

        // Handler and connectors are attached before Jetty starts, because connectors added later
        // would not be opened by this start call.
        server.start();

        return server;
    }

    /**
     * The bean gets whatever server is held at call time, so calling this before start() registers
     * a lifecycle holding null.
     */
    public void registerWarmupServerStopLifecycle(@NotNull ConfigurableApplicationContext context) {
        context.getBeanFactory()
                .registerSingleton(WarmupStopLifecycle.class.getSimpleName(), new WarmupStopLifecycle(server));
    }

    @NotNull
    private ServletContextHandler buildServletHandler() {
        ServletContextHandler contextHandler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        contextHandler.addServlet(DefaultServlet.class, "/");
        contextHandler.setDisplayName(displayName);
        contextHandler.setContextPath(contextPath);
        contextHandler.setWelcomeFiles(welcomeFiles);
        contextHandler.setBaseResource(baseResource);

        ErrorPageErrorHandler errorHandler = new ErrorPageErrorHandler();
        // A 404 is sent to "/", which serves the welcome file, so any unknown path shows the
        // warmup page.
        errorHandler.addErrorPage(404, "/");
        contextHandler.setErrorHandler(errorHandler);

        return contextHandler;
    }

    private void configureHttpConnector(@NotNull Config config) {
        // toInt falls back to the config value when the argument is empty or not a number; for
        // example, --jetty.http.port=abc uses the config port. The config key is read first either
        // way, so it must exist even when the argument is given.
        int httpPort = toInt(parseArg(OPT_HTTP_PORT), config.getInt(OPT_HTTP_PORT));
        ServerConnector connector = new ServerConnector(server);
        connector.setPort(httpPort);
        server.addConnector(connector);
    }

    private void configureHttpsConnector(@NotNull Config config) {
        int httpsPort = toInt(parseArg(OPT_HTTPS_PORT), config.getInt(OPT_HTTPS_PORT));
        // The config key is read even when the argument is set, so jetty.https.keystoreFile must
        // exist in the config.
        String keyStorePath = defaultIfBlank(parseArg(OPT_KEYSTORE_FILE), config.getString(OPT_KEYSTORE_FILE));
        // A blank, missing or unreadable keystore skips HTTPS, and the server then listens on HTTP
        // only.
        boolean sslEnabled = isNotBlank(keyStorePath) && Files.isReadable(Paths.get(keyStorePath));

        if (sslEnabled) {
            HttpConfiguration configuration = new HttpConfiguration();
            configuration.setSecurePort(httpsPort);
            configuration.setSecureScheme(HTTPS_SCHEME);

            // The jetty.https section of the config is handed to HttpsConnector together with the
            // port.
            Config httpsConfig = config.getConfig(JETTY_HTTPS_CONFIG);
            HttpsConnector httpsConnector = new HttpsConnector();
            ServerConnector connector = httpsConnector.createConnector(server, configuration, httpsConfig, httpsPort);
            server.addConnector(connector);
        }
    }

    @NotNull
    private String parseArg(@NotNull String optionName) {
        List<String> values = arguments.getOptionValues(optionName);
        // Spring returns null for an option that was never given; both that case and an empty list
        // become "".
        return CollectionUtils.isEmpty(values) ? "" : values.get(0);
    }

    @NotNull
    public static WarmupServer start(@Nullable String contextPath, @Nullable String displayName,
                                     @Nullable String... runArgs) throws Exception {
        WarmupServer server = new WarmupServer(contextPath, displayName, runArgs);
        server.start();
        return server;
    }

    @NotNull
    public static WarmupServer start(@Nullable String contextPath, @Nullable String displayName,
                                     @Nullable Resource baseResource, @Nullable String[] welcomeFiles,
                                     @Nullable String... runArgs) throws Exception {
        WarmupServer server = new WarmupServer(contextPath, displayName, baseResource, welcomeFiles, runArgs);
        server.start();
        return server;
    }

    public Server getServer() {
        return server;
    }
}
