/*
 * Turns exceptions thrown from the org.cyberix.portal.admin.elvis package into JSON error
 * responses built by ElvisResponseUtils. An ElvisException carries its own HTTP status,
 * AccessDeniedException maps to 403 and any other Exception to 500. Every handler goes through
 * sendErrorResponse, which logs the failure and then builds the response body.
 */
package org.cyberix.portal.admin.elvis.controller;

import org.cyberix.portal.admin.elvis.ElvisResponseUtils;
import org.cyberix.portal.admin.elvis.exception.ElvisException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

@Controller
@ControllerAdvice(basePackages = {"org.cyberix.portal.admin.elvis"})
@Order(value = 200)
public class ElvisExceptionController {
    private static final Logger log = LoggerFactory.getLogger(ElvisExceptionController.class);

    @ExceptionHandler(value = ElvisException.class)
    public ResponseEntity<JSONObject> handleElvisException(ElvisException cause) {
        return sendErrorResponse(cause.getHttpCode(), cause);
    }

    @ExceptionHandler(value = AccessDeniedException.class)
    public ResponseEntity<JSONObject> handleAccessDeniedException(AccessDeniedException cause) {
        return sendErrorResponse(HttpStatus.FORBIDDEN, cause);
    }

    // Spring picks the handler whose declared type is closest to the thrown exception, so
    // ElvisException and AccessDeniedException never reach this catch-all.
    @ExceptionHandler(value = Exception.class)
    public ResponseEntity<JSONObject> handleException(Exception cause) {
        return sendErrorResponse(HttpStatus.INTERNAL_SERVER_ERROR, cause);
    }

    private ResponseEntity<JSONObject> sendErrorResponse(HttpStatus httpCode, Exception cause) {
        // Only the message is logged at error level; the stack trace is logged only when debug
        // logging is enabled.
        log.error("Handled exception with message: " + cause.getMessage());
        log.debug("Handled exception", cause);

        JSONObject error = ElvisResponseUtils.buildErrorMessage(cause);
        return ResponseEntity.status(httpCode).body(error);
    }

    public ElvisExceptionController() {
    }
}
