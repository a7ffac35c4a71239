package org.cyberix.softwlc.springboot.typesafe;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.io.File;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.env.ConfigurableEnvironment;

/**
 * Part of the stand-in for the maker's Spring Boot support library: under a Spring Boot start,
 * reads the file that {@code --config.files=FILE} (or {@code --config=FILE}) names (falling back to the classpath
 * {@code default.conf}, which alone is used when no file is named) and adds it to the
 * environment.
 */
public class TypesafeConfigEnvironmentPostProcessor implements EnvironmentPostProcessor {

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
        String path = environment.getProperty(ConfigUtils.CONFIG_FILES_OPTION, environment.getProperty(ConfigUtils.CONFIG_OPTION));
        Config config = path == null
                ? ConfigFactory.parseResources(ConfigUtils.DEFAULT_CONFIG_RESOURCE).resolve()
                : ConfigUtils.parseFile(new File(path), ConfigUtils.DEFAULT_CONFIG_RESOURCE);
        ConfigUtils.addPropertySource(environment, config);
    }
}
