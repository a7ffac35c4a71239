package org.cyberix.softwlc.springboot.typesafe;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigUtil;

import java.time.Duration;

import javax.servlet.ServletContext;

import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.boot.convert.ApplicationConversionService;
import org.springframework.boot.convert.DurationStyle;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.core.PriorityOrdered;
import org.springframework.core.convert.ConversionService;
import org.springframework.core.convert.converter.ConverterRegistry;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.web.context.WebApplicationContext;

/**
 * Part of the stand-in for the maker's Spring Boot support library. Under the Jetty launchers,
 * which put the parsed config in the servlet context attribute {@code application.config}, it adds
 * that config to the environment; in every context it lets {@code @Value} take a Config (from an
 * object path) and a Duration written in HOCON ("10 minutes") or Spring ("10m") form.
 */
@Configuration(proxyBeanMethods = false)
public class TypesafeConfigAutoConfiguration {

    @Bean
    public static BeanFactoryPostProcessor typesafeConfigBinder() {
        return new ConfigBinder();
    }

    /**
     * A Jetty launcher's XML context may declare it itself, so that the config is in the
     * environment before the component scan evaluates conditions on its keys.
     */
    static final class ConfigBinder implements BeanDefinitionRegistryPostProcessor, ApplicationContextAware, PriorityOrdered {

        private ApplicationContext context;

        @Override
        public void setApplicationContext(ApplicationContext applicationContext) {
            this.context = applicationContext;
        }

        @Override
        public int getOrder() {
            return Ordered.HIGHEST_PRECEDENCE;
        }

        @Override
        public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) {
            addServletContextConfig();
        }

        private void addServletContextConfig() {
            if (context instanceof WebApplicationContext && context.getEnvironment() instanceof ConfigurableEnvironment) {
                ServletContext servletContext = ((WebApplicationContext) context).getServletContext();
                Object config = servletContext == null ? null
                        : servletContext.getAttribute(ConfigUtils.APPLICATION_CONFIG_ATTRIBUTE);
                if (config instanceof Config) {
                    ConfigUtils.addPropertySource((ConfigurableEnvironment) context.getEnvironment(), (Config) config);
                }
            }
        }

        @Override
        public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {
            addServletContextConfig();
            ConversionService conversionService = beanFactory.getConversionService();
            if (conversionService == null) {
                conversionService = new ApplicationConversionService();
                beanFactory.setConversionService(conversionService);
            }
            if (conversionService instanceof ConverterRegistry) {
                ConverterRegistry registry = (ConverterRegistry) conversionService;
                registry.addConverter(String.class, Config.class, ConfigFactory::parseString);
                registry.addConverter(String.class, Duration.class, ConfigBinder::toDuration);
            }
        }

        private static Duration toDuration(String text) {
            try {
                return DurationStyle.detectAndParse(text);
            } catch (IllegalArgumentException e) {
                return ConfigFactory.parseString("d = " + ConfigUtil.quoteString(text)).getDuration("d");
            }
        }
    }
}
