/*
 * Step run on an incoming request before its handler executes.
 */
package org.cyberix.portal.app.pipeline;

import javax.servlet.http.HttpServletRequest;

/**
 * Pre-handler stage.
 * 
 */
public interface PreHandleStage {
    void preprocess(HttpServletRequest request, WrapRequest annotation);
}
