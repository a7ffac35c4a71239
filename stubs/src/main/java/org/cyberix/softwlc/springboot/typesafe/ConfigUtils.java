package org.cyberix.softwlc.springboot.typesafe;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigParseOptions;

import java.io.File;

import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.StandardEnvironment;

/**
 * Stand-in for the maker's Spring Boot support library (typesafe config part): reads the HOCON
 * configuration of a program and exposes it to Spring.
 */
public final class ConfigUtils {

    /** The servlet context attribute under which the Jetty launchers put the parsed config. */
    public static final String APPLICATION_CONFIG_ATTRIBUTE = "application.config";
    /** The command line option ({@code --config.files=FILE}) that names the config file under the Boot starts. */
    public static final String CONFIG_FILES_OPTION = "config.files";
    /** The command line option ({@code --config=FILE}) that names the config file. */
    public static final String CONFIG_OPTION = "config";
    /** The classpath resource each program ships with its defaults. */
    public static final String DEFAULT_CONFIG_RESOURCE = "default.conf";

    private ConfigUtils() {
    }

    /**
     * Parses the file (which must exist); keys it lacks come from the classpath resource.
     */
    public static Config parseFile(File file, String defaultResource) {
        return ConfigFactory.parseFile(file, ConfigParseOptions.defaults().setAllowMissing(false))
                .withFallback(ConfigFactory.parseResources(defaultResource))
                .resolve();
    }

    /**
     * Makes the config the source of Spring properties, after the command line and the system
     * properties; does nothing when the environment already has it.
     */
    static void addPropertySource(ConfigurableEnvironment environment, Config config) {
        if (environment.getPropertySources().contains(TypesafeConfigPropertySource.NAME)) {
            return;
        }
        TypesafeConfigPropertySource source = new TypesafeConfigPropertySource(config);
        if (environment.getPropertySources().contains(StandardEnvironment.SYSTEM_PROPERTIES_PROPERTY_SOURCE_NAME)) {
            environment.getPropertySources().addAfter(StandardEnvironment.SYSTEM_PROPERTIES_PROPERTY_SOURCE_NAME, source);
        } else {
            environment.getPropertySources().addLast(source);
        }
    }
}
