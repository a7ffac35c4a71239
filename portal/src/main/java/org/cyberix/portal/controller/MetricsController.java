/*
 * Serves a plain-text snapshot of the service metrics at GET /api/metrics, labelled with the
 * Prometheus text exposition format 0.0.4 content type.
 */
package org.cyberix.portal.controller;

import org.cyberix.portal.metrics.Metrics;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/api/metrics", produces = "text/plain; version=0.0.4; charset=utf-8")
public class MetricsController {
    @GetMapping
    public String getServiceMetrics() {
        return Metrics.snapshot();
    }
}
