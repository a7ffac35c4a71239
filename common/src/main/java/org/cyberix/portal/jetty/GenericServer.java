package org.cyberix.portal.jetty;

import com.typesafe.config.Config;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.component.AbstractLifeCycle;

import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.cyberix.portal.jetty.JettyServerConstants.HTTPS_SCHEME;
import static org.cyberix.portal.jetty.JettyServerConstants.JETTY_KEYSTORE_FILE;

/**
 * Основа запускающих классов Jetty: command line options, HTTP and HTTPS connectors and a handler
 * collection that accepts contexts while the server runs.
 */
public abstract class GenericServer {

    private static final Logger logger = LogManager.getFormatterLogger();

    protected final Server server = new Server();

    private final String name;
    private final ContextHandlerCollection handlers = new ContextHandlerCollection();

    protected GenericServer(String name) {
        this.name = name;
        server.setHandler(handlers);
    }

    /**
     * Every option takes a value, e.g. {@code --port 9000} or {@code --port=9000}. A bad command
     * line prints the usage before the exception is rethrown.
     */
    protected CommandLine parseOptions(String[] args, String[] optionNames) throws ParseException {
        Options options = new Options();
        for (String optionName : optionNames) {
            options.addOption(Option.builder().longOpt(optionName).hasArg().argName(optionName).build());
        }
        try {
            return new DefaultParser().parse(options, args);
        } catch (ParseException e) {
            System.err.println(e.getMessage());
            new HelpFormatter().printHelp(name, options);
            throw e;
        }
    }

    /**
     * @param port       порт HTTP
     * @param securePort порт, на который перенаправляются запросы, требующие защищенного соединения
     */
    protected void configureHttpConnector(int port, int securePort) {
        HttpConfiguration configuration = new HttpConfiguration();
        configuration.setSecurePort(securePort);
        ServerConnector connector = new ServerConnector(server, new HttpConnectionFactory(configuration));
        connector.setPort(port);
        server.addConnector(connector);
    }

    /**
     * HTTPS is added only when the keystoreFile of the block is a readable file; otherwise the
     * server runs HTTP only.
     */
    protected void configureHttpsConnector(int port, Config httpsConfig) {
        String keyStorePath = httpsConfig.getString(JETTY_KEYSTORE_FILE);
        if (isNotBlank(keyStorePath) && Files.isReadable(Paths.get(keyStorePath))) {
            HttpConfiguration configuration = new HttpConfiguration();
            configuration.setSecurePort(port);
            configuration.setSecureScheme(HTTPS_SCHEME);
            server.addConnector(new HttpsConnector().createConnector(server, configuration, httpsConfig, port));
        } else {
            logger.info("HTTPS is off: keystore '%s' is not readable", keyStorePath);
        }
    }

    protected void addHandler(Handler handler) {
        handlers.addHandler(handler);
    }

    /**
     * A started handler is stopped when removed.
     */
    protected void removeHandler(Handler handler) {
        handlers.removeHandler(handler);
    }

    protected void onServerStarted() {
        logger.info("%s started", name);
    }

    /**
     * Starts Jasper (JSP support) in a context: held as a bean of the context, it runs the JSP
     * initializer when the context starts, before the servlets are initialized.
     */
    public static class JspStarter extends AbstractLifeCycle
            implements ServletContextHandler.ServletContainerInitializerCaller {

        private final JettyJasperInitializer initializer = new JettyJasperInitializer();
        private final ServletContextHandler context;

        public JspStarter(ServletContextHandler context) {
            this.context = context;
            this.context.setAttribute("org.apache.tomcat.JarScanner", new StandardJarScanner());
        }

        @Override
        protected void doStart() throws Exception {
            ClassLoader previous = Thread.currentThread().getContextClassLoader();
            Thread.currentThread().setContextClassLoader(context.getClassLoader());
            try {
                initializer.onStartup(null, context.getServletContext());
                super.doStart();
            } finally {
                Thread.currentThread().setContextClassLoader(previous);
            }
        }
    }
}
