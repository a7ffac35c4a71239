/*
 * Wraps each response passing through the chain so that a redirect writes the given location
 * straight into the Location header with status 302, bypassing the container's own sendRedirect,
 * which would turn a relative path into an absolute URL.
 */
package org.cyberix.portal.app.pipeline.misc;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.springframework.stereotype.Component;

@Component
public class RelativeRedirectFilter implements Filter {

    public void init(FilterConfig filterConfig) {
        // noop
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // The cast assumes an HTTP response; any other response type fails here with a
        // ClassCastException.
        chain.doFilter(request, new RelativeRedirectResponseWrapper((HttpServletResponse) response));
    }

    public void destroy() {
        // noop
    }

    public static class RelativeRedirectResponseWrapper extends HttpServletResponseWrapper {

        RelativeRedirectResponseWrapper(HttpServletResponse response) {
            super(response);
        }

        @Override
        public void sendRedirect(String location) {
            HttpServletResponse response = (HttpServletResponse) super.getResponse();

            // The location is stored exactly as passed, so a relative path stays relative.
            response.setHeader("Location", location);
            response.setStatus(HttpServletResponse.SC_FOUND);
        }

    }

}
