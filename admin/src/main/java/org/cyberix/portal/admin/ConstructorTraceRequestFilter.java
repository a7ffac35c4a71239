/*
 * Narrows Spring Boot's HTTP trace filter so that requests for actuator endpoints, static assets,
 * pages and periodic background calls are not recorded. Only the remaining requests reach the
 * trace repository. Every check is a plain substring test on the request path, with no exact
 * segment matching.
 */
package org.cyberix.portal.admin;

import javax.servlet.http.HttpServletRequest;

import org.springframework.boot.actuate.trace.http.HttpExchangeTracer;
import org.springframework.boot.actuate.trace.http.HttpTraceRepository;
import org.springframework.boot.actuate.web.trace.servlet.HttpTraceFilter;
import org.springframework.stereotype.Component;

/**
 * Кастомный фильтр запросов. Изменен для исключения ненужных запросов к ресурсам.
 */
@Component
public class ConstructorTraceRequestFilter extends HttpTraceFilter {

	public static final String ACTUATOR_PATH = "actuator";
	public static final String FAVICON_PATH = "favicon";

	public ConstructorTraceRequestFilter(HttpTraceRepository repository, HttpExchangeTracer tracer) {
		super(repository, tracer);
	}

	@Override
	protected boolean shouldNotFilter(HttpServletRequest request) {
		// The path info is null when the servlet is mapped to "/", and then the full path is in
		// the servlet path, so the same list is tested there. For example, "/static/css/main.css"
		// contains "css" and is not traced, while "/portal/edit" matches nothing and is traced.
		if (request.getPathInfo() != null){
			return request.getPathInfo().contains(ACTUATOR_PATH) ||
				request.getPathInfo().contains(FAVICON_PATH) ||
				request.getPathInfo().contains("js") ||
				request.getPathInfo().contains("css") ||
				request.getPathInfo().contains("/img") ||
				request.getPathInfo().contains("/fonts") ||
				request.getPathInfo().contains(".htm") ||
				request.getPathInfo().contains("/pages") ||
				request.getPathInfo().contains("/async") ||
				request.getPathInfo().contains("/idle") ||
				request.getPathInfo().contains("/country-list");
		}
		else {
			return request.getServletPath().contains(ACTUATOR_PATH) ||
				request.getServletPath().contains(FAVICON_PATH) ||
				request.getServletPath().contains("js") ||
				request.getServletPath().contains("css") ||
				request.getServletPath().contains("/img") ||
				request.getServletPath().contains("/fonts") ||
				request.getServletPath().contains(".htm") ||
				request.getServletPath().contains("/pages") ||
				request.getServletPath().contains("/async") ||
				request.getServletPath().contains("/idle") ||
				request.getServletPath().contains("/country-list");
		}
	}
}
