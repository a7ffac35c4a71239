/*
 * Times each handled request. preHandle picks a metric tag from the request URI, starts a timer
 * for it and keeps the timer in a thread-local, and afterCompletion on the same thread stops and
 * clears it. Downloads and static assets are grouped under their common prefix so they share one
 * tag.
 */
package org.cyberix.portal.app.pipeline.misc;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.cyberix.portal.metrics.Metrics;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * Интерсептор, замеряющий время обработки запросов
 */
public class RequestMetricsInterceptor extends HandlerInterceptorAdapter {

    private static final ThreadLocal<Metrics.MetricsTimer> TIMER = new ThreadLocal<>();
    private static final List<String> COMMON_PREFIXES = Arrays.asList(
            "/cyberix_portal/portal/download/shared/",
            "/cyberix_portal/portal/download/private/",
            "/cyberix_portal/js/",
            "/cyberix_portal/css/",
            "/cyberix_portal/fonts/");

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        String requestURI = request.getRequestURI();
        // The first matching prefix wins, else the whole URI: "/cyberix_portal/js/app.js" becomes
        // "/cyberix_portal/js/", while "/cyberix_portal/home" stays as is.
        String uriTag = COMMON_PREFIXES.stream()
                .filter(requestURI::startsWith)
                .findFirst().orElse(requestURI);

        TIMER.set(Metrics.getRequestTimer(uriTag));
        return true;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception e) {
        Metrics.MetricsTimer timer = TIMER.get();
        // The timer is null if preHandle did not run on this thread, and then nothing is recorded.
        if (timer != null) {
            timer.stop();
            // Removing the value keeps a stale timer from being seen by a later request on the
            // same pooled thread.
            TIMER.remove();
        }
    }
}
