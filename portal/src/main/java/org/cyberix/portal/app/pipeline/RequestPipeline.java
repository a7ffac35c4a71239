/*
 * RequestPipeline runs two ordered lists of stages: pre-handle stages before a request's handler
 * and pre-render stages before its view is rendered. Each stage receives the request and its
 * WrapRequest annotation.
 */
package org.cyberix.portal.app.pipeline;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.servlet.ModelAndView;

/**
 * Pipeline implementation. Holds pre-handlers and pre-renderers.
 *
 */
public class RequestPipeline {

    private final List<PreHandleStage> preHandleStages;

    private final List<PreRenderStage> preRenderStages;

    public RequestPipeline(List<PreHandleStage> preHandleStages, List<PreRenderStage> preRenderStages) {
        this.preHandleStages = preHandleStages;
        this.preRenderStages = preRenderStages;
    }

    /**
     * Stages run in list order. An exception from one stage stops the remaining stages from
     * running.
     */
    void doPreHandle(HttpServletRequest request, WrapRequest annotation) {
        preHandleStages
                .forEach(stage -> stage.preprocess(request, annotation));
    }

    void doPreRender(HttpServletRequest request, ModelAndView model, WrapRequest annotation) {
        preRenderStages
                .forEach(stage -> stage.preprocess(request, model, annotation));
    }
}
