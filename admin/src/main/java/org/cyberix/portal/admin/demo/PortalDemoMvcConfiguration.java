/*
 * Spring MVC setup for the demo admin web app. It puts a session-based locale resolver in place
 * under the default profile, renders views through Apache Tiles from one layout definitions file,
 * runs a locale interceptor on requests, and serves four static asset URL prefixes from folders
 * under ep-demo-static with one shared cache period.
 */
package org.cyberix.portal.admin.demo;

import org.cyberix.portal.admin.demo.interceptor.LocaleInterceptor;
import org.cyberix.portal.commons.CyberixPortalCommonsConstants;
import org.cyberix.portal.web.commons.CyberixSessionLocaleResolver;
import org.jetbrains.annotations.NotNull;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.web.servlet.LocaleResolver;
import org.springframework.web.servlet.ViewResolver;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurationSupport;
import org.springframework.web.servlet.view.tiles3.TilesConfigurer;
import org.springframework.web.servlet.view.tiles3.TilesViewResolver;

@Configuration
public class PortalDemoMvcConfiguration extends WebMvcConfigurationSupport {

    /**
     * Registered only when the default profile is active, so other profiles get no LocaleResolver
     * bean from this class.
     */
    @Bean
    @Profile(value = "default")
    @NotNull
    public LocaleResolver localeResolver() {

        return new CyberixSessionLocaleResolver("ep-demo-locale-attribute", "ep-demo-timezone-attribute");
    }

    @Bean
    public ViewResolver tilesViewResolver() {

        // Resolves controller view names to Tiles definitions, which the TilesConfigurer bean
        // below loads.
        return new TilesViewResolver();
    }

    @Bean
    public TilesConfigurer tilesConfigurer() {

        TilesConfigurer tilesConfigurer = new TilesConfigurer();
        // All Tiles definitions come from this one XML file, so a view name not defined there
        // cannot be rendered.
        tilesConfigurer.setDefinitions(new String [] {"/WEB-INF/layouts/layout.xml"});
        // Tiles rechecks the definitions file for changes, so edits take effect without a restart.
        tilesConfigurer.setCheckRefresh(true);
        return tilesConfigurer;
    }

    @Override
    protected void addInterceptors(InterceptorRegistry registry) {

        // No path patterns are given, so the interceptor applies to every mapped handler.
        registry.addInterceptor(new LocaleInterceptor());
    }

    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {

        // A request such as /css/site.css is served from /ep-demo-static/css/site.css, with the
        // shared cache period in seconds.
        registry.
            addResourceHandler("/css/**").
                addResourceLocations("/ep-demo-static/css/").
                setCachePeriod(CyberixPortalCommonsConstants.DEFAULT_RESOURCE_CACHE_PERIOD);

        registry.
            addResourceHandler("/fonts/**").
                addResourceLocations("/ep-demo-static/fonts/").
                setCachePeriod(CyberixPortalCommonsConstants.DEFAULT_RESOURCE_CACHE_PERIOD);

        registry.
            addResourceHandler("/img/**").
                addResourceLocations("/ep-demo-static/img/").
                setCachePeriod(CyberixPortalCommonsConstants.DEFAULT_RESOURCE_CACHE_PERIOD);

        registry.
            addResourceHandler("/js/**").
                addResourceLocations("/ep-demo-static/js/").
                setCachePeriod(CyberixPortalCommonsConstants.DEFAULT_RESOURCE_CACHE_PERIOD);
    }
}
