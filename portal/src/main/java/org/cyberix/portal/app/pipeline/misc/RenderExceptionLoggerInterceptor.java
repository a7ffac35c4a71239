/*
 * Logs, with the servlet path, any Tiles render failure that reaches the end of request
 * processing; other exceptions pass through unlogged here.
 */
package org.cyberix.portal.app.pipeline.misc;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.tiles.request.render.RenderException;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * Logs {@link org.apache.tiles.request.render.RenderException} thrown while rendering a page.
 */
public class RenderExceptionLoggerInterceptor extends HandlerInterceptorAdapter {

	private static final Logger logger = LogManager.getFormatterLogger(RenderExceptionLoggerInterceptor.class);

	@Override
	public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
		// ex is null on success, and instanceof is false for null, so only render failures are
		// logged.
		if (ex instanceof RenderException) {
			String message = String.format("Failed to render page %s", request.getServletPath());
			logger.error(message, ex);
		}
	}
}
