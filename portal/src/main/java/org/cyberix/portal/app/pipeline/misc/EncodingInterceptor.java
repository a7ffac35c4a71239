/*
 * Forces UTF-8 on each request before its handler runs, and on the response afterwards when a view
 * is still to be rendered.
 */
package org.cyberix.portal.app.pipeline.misc;

import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * Make sure UTF-8 encoding is used everywhere.
 * Sets encoding to App servlets.
 */
public class EncodingInterceptor extends HandlerInterceptorAdapter {

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
		// The servlet API ignores this once parameters or the body have been read, so it must run
		// before the handler.
		request.setCharacterEncoding(StandardCharsets.UTF_8.name());
		return true;
	}

	@Override
	public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView) {
		if (modelAndView != null) {
			response.setCharacterEncoding(StandardCharsets.UTF_8.name());
		}
	}
}
