/*
 * Step run on a request and its model and view before rendering.
 */
package org.cyberix.portal.app.pipeline;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.servlet.ModelAndView;

/**
 * Pre-renderer stage.
 * 
 */
public interface PreRenderStage {
    void preprocess(HttpServletRequest request, ModelAndView mv, WrapRequest annotation);
}
