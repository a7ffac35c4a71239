/*
 * Logs a startup line with the application name, the current version and the raw command-line
 * arguments once the Spring application has started, only under the default profile.
 */
package org.cyberix.portal.commons;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.ApplicationVersion;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Profile("default")
@Component
public class ApplicationStartupListener implements ApplicationRunner {

    private static final Logger logger = LogManager.getFormatterLogger();

    private final String applicationName;

    public ApplicationStartupListener(@Value("${spring.application.name}") final String applicationName) {
        this.applicationName = applicationName;
    }

    @Override
    public void run(final ApplicationArguments args) throws Exception {
        // The supplier builds the message only when info logging is on; reading
        // ApplicationVersion.CURRENT needs the Implementation-Version manifest attribute.
        logger.info(() -> applicationName + " " + ApplicationVersion.CURRENT + " server started with arguments: \n" + String.join("\n", args.getSourceArgs()));
    }

}
