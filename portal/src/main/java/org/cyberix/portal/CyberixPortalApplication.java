/*
 * Starts the portal's warmup server on the portal context path before building the Spring Boot
 * application. It then passes the warmup server's registerWarmupServerStopLifecycle method as a
 * context initializer, so the method runs while the Spring context is being prepared. Scheduling
 * is enabled on the application class.
 */
package org.cyberix.portal;

import org.cyberix.portal.app.EPCons;
import org.cyberix.portal.commons.WarmupServer;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
public class CyberixPortalApplication {
  
    public static void main(String[] args) throws Exception {
        // The warmup server starts before the Spring context exists, so it is already running
        // while the main application boots.
        WarmupServer warmupServer = WarmupServer.start(EPCons.CONTEXT_PATH, "Cyberix-Portal Warmup", args);

        new SpringApplicationBuilder()
                .sources(CyberixPortalApplication.class)
                .initializers((ApplicationContextInitializer)warmupServer::registerWarmupServerStopLifecycle)
                .run(args);
    }
}
