package org.cyberix.portal.controller;

import org.cyberix.portal.app.pipeline.WrapRequest;
import org.cyberix.portal.exception.CaptiveException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.servlet.ModelAndView;

/**
 * Сервис обработки запросов клиентов на captive portal
 */
@Controller
@ControllerAdvice
public class CaptiveRequestsController {
    /**
     * Обработка запросов, завершившихся CaptiveException: возвращает страницу-заглушку
     *
     * @return модель и представление
     */
    @ExceptionHandler(CaptiveException.class)
    @WrapRequest(loadCustomParts = true, performChecks = false, captiveChecks = false)
    public ModelAndView handleCaptiveException() {
        // Every CaptiveException from any controller gets the same stub view, because this advice
        // has no scope limit and the handler never reads the exception.
        return new ModelAndView("captive-stub");
    }

}
