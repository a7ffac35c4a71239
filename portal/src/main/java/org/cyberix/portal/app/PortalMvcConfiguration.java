/*
 * Sets up Spring MVC: Tiles layouts when the definitions file exists, static resources under four
 * URL prefixes with a shared cache period, locale switching through the "hl" request parameter
 * with a session-based resolver, a chain of interceptors scoped to different paths, and a Tiles
 * view resolver. @EnableWebMvc switches off Spring Boot's MVC auto-configuration, so this class
 * and WebMvcConfigurer callbacks like it define the MVC setup.
 */
package org.cyberix.portal.app;

import lombok.RequiredArgsConstructor;

import org.cyberix.portal.app.pipeline.misc.EncodingInterceptor;
import org.cyberix.portal.app.pipeline.misc.RenderExceptionLoggerInterceptor;
import org.cyberix.portal.app.pipeline.misc.TokenInterceptor;
import org.cyberix.portal.commons.CyberixPortalCommonsConstants;
import org.cyberix.portal.web.commons.CyberixSessionLocaleResolver;
import org.springframework.boot.autoconfigure.condition.ConditionalOnResource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.LocaleResolver;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.ViewResolverRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.i18n.LocaleChangeInterceptor;
import org.springframework.web.servlet.view.tiles3.TilesConfigurer;
import org.springframework.web.servlet.view.tiles3.TilesViewResolver;

@EnableWebMvc
@Configuration
@RequiredArgsConstructor
public class PortalMvcConfiguration implements WebMvcConfigurer {

    private final TokenInterceptor tokenInterceptor;

    /**
     * The bean exists only if the layout file is present. setCheckRefresh(true) makes Tiles reload
     * the definitions when the file changes. Without the file, the Tiles view resolver is still
     * registered but has no definitions to use.
     */
    @ConditionalOnResource(resources = "WEB-INF/layouts/layout.xml")
    @Bean
    public TilesConfigurer tilesConfigurer() {
        TilesConfigurer tilesConfigurer = new TilesConfigurer();
        tilesConfigurer.setDefinitions("WEB-INF/layouts/layout.xml");
        tilesConfigurer.setCheckRefresh(true);
        return tilesConfigurer;
    }

    /**
     * Each URL prefix maps to a folder under /static/. For example, /css/site.css is served from
     * /static/css/site.css, with DEFAULT_RESOURCE_CACHE_PERIOD sent as the cache period.
     */
    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        registry.addResourceHandler("/css/**").addResourceLocations("/static/css/")
                .setCachePeriod(CyberixPortalCommonsConstants.DEFAULT_RESOURCE_CACHE_PERIOD);
        registry.addResourceHandler("/fonts/**").addResourceLocations("/static/fonts/")
                .setCachePeriod(CyberixPortalCommonsConstants.DEFAULT_RESOURCE_CACHE_PERIOD);
        registry.addResourceHandler("/img/**").addResourceLocations("/static/img/")
                .setCachePeriod(CyberixPortalCommonsConstants.DEFAULT_RESOURCE_CACHE_PERIOD);
        registry.addResourceHandler("/js/**").addResourceLocations("/static/js/")
                .setCachePeriod(CyberixPortalCommonsConstants.DEFAULT_RESOURCE_CACHE_PERIOD);
    }

    /**
     * A request such as ?hl=en switches the locale. The new value is stored through the
     * localeResolver bean below.
     */
    @Bean
    public LocaleChangeInterceptor localeChangeInterceptor() {
        LocaleChangeInterceptor localeChangeInterceptor = new LocaleChangeInterceptor();
        localeChangeInterceptor.setParamName("hl");
        return localeChangeInterceptor;
    }

    @Bean
    public LocaleResolver localeResolver() {
        return new CyberixSessionLocaleResolver();
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(localeChangeInterceptor()).addPathPatterns("/**");
        registry.addInterceptor(new EncodingInterceptor()).addPathPatterns("/*");
        registry.addInterceptor(new RenderExceptionLoggerInterceptor()).addPathPatterns("/*");
        registry.addInterceptor(tokenInterceptor).addPathPatterns("/service/**");
    }

    /**
     * View names returned by controllers are resolved as Tiles definitions from layout.xml.
     */
    @Override
    public void configureViewResolvers(ViewResolverRegistry registry) {
        TilesViewResolver tilesViewResolver = new TilesViewResolver();
        registry.viewResolver(tilesViewResolver);
    }

}
