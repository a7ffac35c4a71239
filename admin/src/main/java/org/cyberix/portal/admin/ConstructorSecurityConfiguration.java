package org.cyberix.portal.admin;

import org.cyberix.portal.admin.elvis.spring.security.ElvisAuthenticationFailureHandler;
import org.cyberix.portal.admin.service.ECAuthSuccessHandler;
import org.cyberix.portal.admin.service.EPCAuthProvider;
import org.cyberix.portal.admin.service.EpcAuthFailureHandler;
import org.cyberix.portal.admin.service.TokenAuthenticationFilter;
import org.cyberix.portal.admin.service.TokenAuthenticationProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;

@Configuration
@EnableWebSecurity
@Order(100)
public class ConstructorSecurityConfiguration extends WebSecurityConfigurerAdapter {

	/**
	 * The first three handlers serve the form login and the logout below, the two providers feed
	 * the authentication manager, and the last handler is given to the token filter.
	 */
	private final ECAuthSuccessHandler authSuccessHandler;
	private final EpcAuthFailureHandler authFailureHandler;
	private final CustomLogoutSuccessHandler logoutSuccessHandler;
	private final EPCAuthProvider epcAuthProvider;
	private final TokenAuthenticationProvider tokenAuthenticationProvider;
	private final ElvisAuthenticationFailureHandler elvisAuthenticationFailureHandler;

	@Override
	protected void configure(HttpSecurity http) throws Exception {
		// URL rules are checked in the order written and the first match wins, so open paths must
		// stay above anyRequest().authenticated(). csrf().and() keeps CSRF on, so form posts to
		// /epadmin/auth and /epadmin/logout must carry a token. defaultsDisabled() drops Spring's
		// default headers, leaving only nosniff, HSTS, frame deny and XSS block. HSTS lasts
		// 31536000 seconds, which is 365 days, and also covers subdomains.
		http.securityContext()
		.and().antMatcher("/epadmin/**")
		.addFilterAfter(
			tokenAuthenticationFilter(),
			UsernamePasswordAuthenticationFilter.class)

		.sessionManagement()
		.sessionCreationPolicy(SessionCreationPolicy.IF_REQUIRED)
		.sessionConcurrency(concurrencyControlConfigurer -> {
			// One live session per user. With maxSessionsPreventsLogin a second login is rejected,
			// and the first session is not expired. A session is freed only after the container
			// publishes its destruction, which needs the HttpSessionEventPublisher bean.
			concurrencyControlConfigurer.maximumSessions(1);
			// Gives "/login.htm?expired".
			concurrencyControlConfigurer.expiredUrl(EpcCons.PAGE_LOGIN + "?expired");
			concurrencyControlConfigurer.maxSessionsPreventsLogin(true);
		})

		.and().authorizeRequests()
			.antMatchers("/",
				"/main.htm",
				"/admin",
				"/async"
			).authenticated()

			.antMatchers(
					"/epadmin/error",
					"/epadmin/login*",
					"/epadmin/js/**",
					"/epadmin/css/**",
					"/epadmin/img/**",
					"/epadmin/auth",
					"/epadmin/isloggedin.htm",
					"/epadmin/getsession.htm",
					"/epadmin/sso",
					"/epadmin/sso/**",
					"/epadmin/sso*",
					"/epadmin/sso_logout",
					"/epadmin/local_auth",
					"/epadmin/local_auth/**",
					"/epadmin/local_auth*",
					"/epadmin/get-captcha*",
					"/epadmin/40x",
					"/epadmin/actuator/**"
				).permitAll()
			.antMatchers("/epadmin/upload/*",
					"/epadmin/update/*",
					"/epadmin/set/*",
					"/epadmin/unset/*",
					"/epadmin/remove/*"
				).hasAuthority("global.gallery.write")
			.anyRequest()
				.authenticated()
		.and()
			.httpBasic().disable()
		.csrf().and()
		.exceptionHandling()
				.accessDeniedPage("/epadmin/403.htm")
		.and()
			//форма аутентификации
			.formLogin()
				.loginPage("/epadmin/login.htm")
				.loginProcessingUrl("/epadmin/auth")
				.usernameParameter("login")
				.passwordParameter("password")
				.successHandler(authSuccessHandler)
				.failureHandler(authFailureHandler)
		.and()
			//регулируем процесс выхода из системы
			.logout()
				.invalidateHttpSession(true)
				.logoutUrl("/epadmin/logout")
				.deleteCookies(EpcCons.COOKIE_SESSIONID)
				.logoutSuccessHandler(logoutSuccessHandler)
		.and()
			.headers().defaultsDisabled()
			.contentTypeOptions().and()
			.httpStrictTransportSecurity()
			.includeSubDomains(true)
			.maxAgeInSeconds(31536000L).and()
			.frameOptions().deny()
			.xssProtection().block(true);
	}

	/**
	 * The filter checks tokens through the shared authentication manager, so
	 * TokenAuthenticationProvider must stay registered there. Failed token checks are passed to
	 * the failure handler set below.
	 */
	@Bean
	public TokenAuthenticationFilter tokenAuthenticationFilter() throws Exception {
		TokenAuthenticationFilter filter = new TokenAuthenticationFilter(new AntPathRequestMatcher("/epadmin/api/**"), null);
		// Inside a @Configuration class this call goes through the Spring proxy, so it gives the
		// same manager bean as other callers get, not a second one.
		filter.setAuthenticationManager(authenticationManagerBean());
		filter.setAuthenticationFailureHandler(elvisAuthenticationFailureHandler);
		return filter;
	}

	/**
	 * Exposes the built manager as a bean so the token filter and other beans use the same
	 * providers.
	 */
	@Override
	@Bean
	public AuthenticationManager authenticationManagerBean() throws Exception {
		return super.authenticationManagerBean();
	}

	@Override
	protected void configure(AuthenticationManagerBuilder auth) {
		// Providers are tried in this order. The first one that supports the Authentication type
		// and returns a result decides.
		auth
			.authenticationProvider(epcAuthProvider)
			.authenticationProvider(tokenAuthenticationProvider);
	}

	/**
	 * Spring fills all six fields through this constructor, so they are set before either
	 * configure method runs.
	 */
	public ConstructorSecurityConfiguration(final ECAuthSuccessHandler authSuccessHandler,
											final EpcAuthFailureHandler authFailureHandler,
											final CustomLogoutSuccessHandler logoutSuccessHandler,
											final EPCAuthProvider epcAuthProvider,
											final TokenAuthenticationProvider tokenAuthenticationProvider,
											final ElvisAuthenticationFailureHandler elvisAuthenticationFailureHandler) {
		this.authSuccessHandler = authSuccessHandler;
		this.authFailureHandler = authFailureHandler;
		this.logoutSuccessHandler = logoutSuccessHandler;
		this.epcAuthProvider = epcAuthProvider;
		this.tokenAuthenticationProvider = tokenAuthenticationProvider;
		this.elvisAuthenticationFailureHandler = elvisAuthenticationFailureHandler;
	}

	@Configuration
	@Order(99)
	public static class ConstructorApiSecurityConfiguration extends WebSecurityConfigurerAdapter {
		/**
		 * The bean built by tokenAuthenticationFilter() in the outer class. The manager and
		 * failure handler it holds are the ones set there.
		 */
		private final TokenAuthenticationFilter tokenAuthenticationFilter;

		@Override
		protected void configure(HttpSecurity http) throws Exception {
			// API calls keep no session and skip CSRF. Each request must authenticate through the
			// token filter, which runs before the username/password filter.
			http.antMatcher("/epadmin/api/**")
				.authorizeRequests()
				.anyRequest()
				.authenticated()
				.and()
				.sessionManagement()
				.sessionCreationPolicy(SessionCreationPolicy.STATELESS)
				.and().csrf().disable()
				.addFilterBefore(tokenAuthenticationFilter, UsernamePasswordAuthenticationFilter.class);
		}

		public ConstructorApiSecurityConfiguration(final TokenAuthenticationFilter tokenAuthenticationFilter) {
			this.tokenAuthenticationFilter = tokenAuthenticationFilter;
		}
	}
}
