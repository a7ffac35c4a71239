/*
 * Turns errors in the admin web application into responses. As controller advice, it answers
 * unsupported HTTP methods with a 405 JSON body and other unhandled exceptions with the "error"
 * view. As ErrorViewResolver, it picks the "40x" or "error" view for errors that reach the servlet
 * error handling. @Order without a value gives the lowest precedence, so other advice is consulted
 * first.
 */
package org.cyberix.portal.admin.controller;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.admin.service.MessageService;
import org.json.JSONObject;
import org.springframework.boot.autoconfigure.web.servlet.error.ErrorViewResolver;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Controller;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.ModelAndView;

@Controller
@ControllerAdvice
@Order
public class ErrorController implements ErrorViewResolver {

    /**
     * A formatter logger, so messages use printf-style %s placeholders.
     */
    private static final Logger logger = LogManager.getFormatterLogger(ErrorController.class);

    @ExceptionHandler(HttpRequestMethodNotSupportedException.class)
    public ResponseEntity<JSONObject> handleElvisException(HttpRequestMethodNotSupportedException cause) {
        // The message is logged at error level; the stack trace is logged only at debug.
        logger.error("Handled exception with message: %s", cause.getMessage());
        logger.debug("Handled exception", cause);

        JSONObject error = new JSONObject();
        error.put("description", cause.getMessage());

        // The body is a JSON object whose "description" key holds the exception message.
        return ResponseEntity.status(HttpStatus.METHOD_NOT_ALLOWED).body(error);
    }

    /**
     * Any other exception without a status of its own gives 500 and a generic message. The details
     * go only to the log.
     */
    @ExceptionHandler(Exception.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    public ModelAndView errorPage(Exception exception) throws Exception {
        // An exception that names its own status (@ResponseStatus, ResponseStatusException) is
        // answered with that status; a refused access goes on to the security's 403 page.
        if (AnnotatedElementUtils.hasAnnotation(exception.getClass(), ResponseStatus.class)
                || exception instanceof ResponseStatusException || exception instanceof AccessDeniedException) {
            throw exception;
        }
        logger.error("Handling exception", exception);

        ModelAndView view = new ModelAndView("error");
        // The page shows the generic text under the error.system key, never the exception text.
        view.addObject("errorMsg", MessageService.getMessage("error.system"));

        return view;
    }

    @Override
    public ModelAndView resolveErrorView(HttpServletRequest request, HttpStatus status, Map<String, Object> model) {
        // For example, 404 gives "40x" and 503 gives "error". The incoming model is kept, and the
        // numeric status is added as errorCode.
        String viewName = status.is4xxClientError() ? "40x" : "error";
        return new ModelAndView(viewName, model)
                .addObject("errorCode", status.value());
    }
}
