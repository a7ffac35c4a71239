package org.cyberix.portal.admin.app;

import javax.servlet.ServletContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.ApplicationVersion;
import org.cyberix.portal.admin.ConstructorConfiguration;
import org.cyberix.portal.admin.demo.controller.PortalDemoConfiguration;
import org.cyberix.portal.admin.log.PortalConstructorAction;
import org.cyberix.portal.admin.log.UserActionsLogger;
import org.cyberix.portal.commons.WarmupServer;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.ServletContextInitializer;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

@SpringBootApplication
@Import(ConstructorConfiguration.class)
public class CyberixPortalConstructorApplication implements ServletContextInitializer {
    private static final Logger logger = LogManager.getLogger(CyberixPortalConstructorApplication.class);

    public static void main(String[] args) throws Exception {
        WarmupServer warmupServer = WarmupServer.start(
                "/epadmin",
                "Cyberix-Portal-Constructor Warmup",
                args
        );

        // Initializers passed to the builder run against the new context before it is refreshed,
        // so the warmup server gets hold of the context before any beans start.
        ConfigurableApplicationContext context = new SpringApplicationBuilder()
                .sources(CyberixPortalConstructorApplication.class)
                .initializers(warmupServer::registerWarmupServerStopLifecycle)
                .run(args);

        logger.error("Starting Cyberix Portal constructor service. Version: {}", ApplicationVersion.CURRENT);
        // The logger bean is fetched only after run returns, when the context is fully refreshed.
        UserActionsLogger userActionsLogger = context.getBean(UserActionsLogger.class);
        // There is no user at startup, so the variant without a user bean is used, and its two
        // middle arguments are left blank.
        userActionsLogger.logWithoutUserBean(
                PortalConstructorAction.PORTAL_CONSTRUCTOR_START, "", "", "Cyberix Portal Constructor started"
        );
    }

    /**
     * The demo servlet gets its own AnnotationConfigWebApplicationContext, configured only by
     * PortalDemoConfiguration. The DispatcherServlet refreshes that context at servlet init and,
     * if no parent is set, uses the root web context as its parent.
     */
    @Bean
    public ServletRegistrationBean<DispatcherServlet> epDemoServlet() {
        AnnotationConfigWebApplicationContext epDemoWebAppContext
                = new AnnotationConfigWebApplicationContext();
        epDemoWebAppContext.register(PortalDemoConfiguration.class);

        DispatcherServlet dispatcherServlet = new DispatcherServlet(epDemoWebAppContext);

        ServletRegistrationBean<DispatcherServlet> servletRegistrationBean =
                new ServletRegistrationBean<>(dispatcherServlet, true, "/ep-demo/*");
        servletRegistrationBean.setName("ep-demo-dispatcher");
        // Load-on-startup 2 initializes the servlet, and so refreshes the demo context, when the
        // container starts rather than on the first request.
        servletRegistrationBean.setLoadOnStartup(2);

        return servletRegistrationBean;
    }

    /**
     * Spring Boot calls this for each ServletContextInitializer bean as the embedded container
     * starts, so the version attribute is in application scope before any request.
     */
    @Override
    public void onStartup(ServletContext servletContext) {
        servletContext.setAttribute("version", ApplicationVersion.CURRENT);
    }
}
