package org.cyberix.softwlc.springboot.typesafe;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigRenderOptions;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueType;

import org.springframework.core.env.EnumerablePropertySource;

/**
 * Part of the stand-in for the maker's Spring Boot support library: a HOCON config as a Spring
 * property source. A leaf path gives its value; an object path gives the object as JSON, which
 * the String-to-Config converter turns back into a Config, so {@code @Value("${database}") Config}
 * works.
 */
final class TypesafeConfigPropertySource extends EnumerablePropertySource<Config> {

    static final String NAME = "typesafeConfig";

    TypesafeConfigPropertySource(Config config) {
        super(NAME, config);
    }

    @Override
    public String[] getPropertyNames() {
        return source.entrySet().stream().map(entry -> entry.getKey()).toArray(String[]::new);
    }

    @Override
    public boolean containsProperty(String name) {
        return getProperty(name) != null;
    }

    @Override
    public Object getProperty(String name) {
        try {
            if (!source.hasPath(name)) {
                return null;
            }
        } catch (ConfigException e) {
            // Spring asks for names that are no HOCON path, such as "list[0]".
            return null;
        }
        ConfigValue value = source.getValue(name);
        return value.valueType() == ConfigValueType.OBJECT
                ? value.render(ConfigRenderOptions.concise())
                : value.unwrapped();
    }
}
