/*
 * Configures Spring MVC for the admin web application and registers the beans it shares with the
 * rest of the context. Spring calls the WebMvcConfigurer overrides once while it builds the MVC
 * setup. They add JSP view resolution, the static resource mappings with their cache rules, locale
 * switching by request parameter, the two injected argument resolvers and the JSONObject and
 * multipart converters. The @Bean methods add the API request matcher, an HTTP client, request and
 * session listeners, the logging client, the locale resolver, metric tags and a small in-memory
 * HTTP trace store. The locale interceptor bean is also used inside addInterceptors, so both refer
 * to one instance.
 */
package org.cyberix.portal.admin;

import io.micrometer.core.instrument.MeterRegistry;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.cyberix.logging.client.LogServiceClient;
import org.cyberix.portal.admin.elvis.spring.resolver.HandlerJsonObjectArgumentResolver;
import org.cyberix.portal.admin.elvis.spring.resolver.HandlerPortalArgumentResolver;
import org.cyberix.portal.commons.CommonsConfiguration;
import org.cyberix.portal.commons.CyberixPortalCommonsConstants;
import org.cyberix.portal.commons.converter.JsonObjectMessageConverter;
import org.cyberix.portal.commons.converter.MultipartStringConverter;
import org.cyberix.portal.web.commons.CyberixSessionLocaleResolver;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.actuate.autoconfigure.metrics.MeterRegistryCustomizer;
import org.springframework.boot.actuate.trace.http.HttpTraceRepository;
import org.springframework.boot.actuate.trace.http.InMemoryHttpTraceRepository;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.format.FormatterRegistry;
import org.springframework.http.CacheControl;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.security.web.session.HttpSessionEventPublisher;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.OrRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.request.RequestContextListener;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.servlet.LocaleResolver;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.ViewResolverRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.i18n.LocaleChangeInterceptor;
import org.springframework.web.servlet.view.InternalResourceViewResolver;
import org.springframework.web.servlet.view.JstlView;

/**
 * Spring mvc конфигурация.
 */
@EnableWebMvc
@Configuration
@Import(CommonsConfiguration.class)
public class ConstructorConfiguration implements WebMvcConfigurer {
	/**
	 * Both resolvers come in through the constructor and are only handed to Spring MVC in
	 * addArgumentResolvers.
	 */
	private final HandlerPortalArgumentResolver handlerPortalArgumentResolver;
	private final HandlerJsonObjectArgumentResolver handlerJsonObjectArgumentResolver;

	public ConstructorConfiguration(
		HandlerPortalArgumentResolver handlerPortalArgumentResolver,
		HandlerJsonObjectArgumentResolver handlerJsonObjectArgumentResolver) {
		this.handlerPortalArgumentResolver = handlerPortalArgumentResolver;
		this.handlerJsonObjectArgumentResolver = handlerJsonObjectArgumentResolver;
	}

	@Bean("apiRequestMatcher")
	public RequestMatcher apiRequestMatcher() {
		String[] apiUrls = new String[]{
			"/api/**"
		};

		// The cast step widens the stream to RequestMatcher, so the collected list has the element
		// type that OrRequestMatcher's constructor takes.
		List<RequestMatcher> matchers = Stream.of(apiUrls)
			.map(AntPathRequestMatcher::new)
			.map(RequestMatcher.class::cast)
			.collect(Collectors.toList());
		return new OrRequestMatcher(matchers);
	}

	@Bean
	public RestTemplate restTemplate(){
		return new RestTemplate();
	}

	@Bean
	public RequestContextListener requestContextListener(){
		// Binds the current request to the thread through RequestContextHolder, so code running
		// outside the DispatcherServlet can still reach it.
		return new RequestContextListener();
	}

	@Bean
	public HttpSessionEventPublisher httpSessionEventPublisher(){
		// Publishes servlet session creation and destruction as Spring application events, so
		// Spring Security components such as a session registry see sessions end.
		return new HttpSessionEventPublisher();
	}

	@Bean
	public LocaleChangeInterceptor localeChangeInterceptor() {
		LocaleChangeInterceptor localeChangeInterceptor = new LocaleChangeInterceptor();
		// A request such as "?hl=en" changes the locale, and the change is stored through the
		// localeResolver bean.
		localeChangeInterceptor.setParamName("hl");
		return localeChangeInterceptor;
	}

	@Override
	public void configureViewResolvers(ViewResolverRegistry registry) {
		InternalResourceViewResolver viewResolver = new InternalResourceViewResolver();
		viewResolver.setViewClass(JstlView.class);
		// The prefix and suffix wrap a view name, so a handler that returns "home" renders
		// /WEB-INF/pages/home.jsp.
		viewResolver.setPrefix("/WEB-INF/pages/");
		viewResolver.setSuffix(".jsp");
		registry.viewResolver(viewResolver);
	}

	@Override
	public void addInterceptors(InterceptorRegistry registry) {
		registry.addInterceptor(localeChangeInterceptor()).addPathPatterns("/**");
	}

	@Override
	public void addResourceHandlers(final ResourceHandlerRegistry registry) {
		registry.addResourceHandler(
			"/css/**"
		).addResourceLocations(
			"/static/css/"
		).setCachePeriod(CyberixPortalCommonsConstants.DEFAULT_RESOURCE_CACHE_PERIOD);

		registry.addResourceHandler(
			"/themes/**"
		).addResourceLocations(
			"/static/themes/"
		).setCachePeriod(CyberixPortalCommonsConstants.DEFAULT_RESOURCE_CACHE_PERIOD);

		registry.addResourceHandler(
			"/fonts/**"
		).addResourceLocations(
			"/static/fonts/"
		).setCachePeriod(CyberixPortalCommonsConstants.DEFAULT_RESOURCE_CACHE_PERIOD);

		registry.addResourceHandler(
			"/img/**"
		).addResourceLocations(
			"/static/img/"
		).setCachePeriod(CyberixPortalCommonsConstants.DEFAULT_RESOURCE_CACHE_PERIOD);

		registry.addResourceHandler(
			"/js/**"
		).addResourceLocations(
			"/static/js/"
		).setCachePeriod(CyberixPortalCommonsConstants.DEFAULT_RESOURCE_CACHE_PERIOD);

		// CKEditor files are cached for 60 seconds instead of the shared default period, which is
		// also given in seconds.
		registry.addResourceHandler(
			"/ckeditor/**"
		).addResourceLocations(
			"/static/ckeditor/"
		).setCachePeriod(60);

		// Font Awesome files are sent with no-cache, so clients revalidate them on each use
		// instead of using a fixed period.
		registry.addResourceHandler(
			"/font-awesome/**"
		).addResourceLocations(
			"/static/font-awesome/"
		).setCacheControl(CacheControl.noCache());
	}

	@Override
	public void addArgumentResolvers(List<HandlerMethodArgumentResolver> resolvers){
		// Spring MVC consults custom resolvers only after its built-in ones, so these take effect
		// only for parameters that no built-in resolver claims.
		resolvers.add(handlerPortalArgumentResolver);
		resolvers.add(handlerJsonObjectArgumentResolver);
	}

	/**
	 * First in the list, so JSONObject bodies are written as JSON rather than as a bean by the
	 * default Jackson converter.
	 */
	@Override
	public void extendMessageConverters(List<HttpMessageConverter<?>> converters) {
		//Добавляем конвертер для работы с json
		converters.add(0, new JsonObjectMessageConverter());
	}

	@Override
	public void addFormatters(FormatterRegistry registry) {
		//Добавляем конвертер для обработки multipart-файлов
		registry.addConverter(new MultipartStringConverter());
	}

	/**
	 * Both placeholders have no default, so startup fails if logging.host or logging.port is
	 * missing or the port is not an integer.
	 */
	@Bean
	public LogServiceClient logServiceClient(
		@Value("${logging.host}") String host,
		@Value("${logging.port}") int port) {
		return new LogServiceClient(host, port, false);
	}

	@Bean
	public LocaleResolver localeResolver(){
		// DispatcherServlet finds the locale resolver by the bean name "localeResolver", so this
		// method name must not change.
		return new CyberixSessionLocaleResolver();
	}

	@Bean
	public MeterRegistryCustomizer<MeterRegistry> commonTags() {
		// Every meter in the registry gets the tag application=portal-constructor.
		return registry -> registry.config().commonTags("application", "portal-constructor");
	}

	@Bean
	public HttpTraceRepository httpTraceRepository() {
		InMemoryHttpTraceRepository inMemoryHttpTraceRepository = new InMemoryHttpTraceRepository();
		// Only the 30 most recent exchanges are kept, and older ones are dropped as new ones
		// arrive.
		inMemoryHttpTraceRepository.setCapacity(30);
		return inMemoryHttpTraceRepository;
	}
}
