/*
 * An unchecked exception that Spring MVC, through @ResponseStatus, turns into a 400 answer when a
 * handler throws it and nothing else handles it.
 */
package org.cyberix.portal.web.commons.exceptions;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Исключение, приводящее к ответу со статусом 400 (некорректный запрос)
 */
@ResponseStatus(HttpStatus.BAD_REQUEST)
public class BadRequestException extends RuntimeException {

    public BadRequestException() {
        super();
    }

    public BadRequestException(String message) {
        super(message);
    }

    public BadRequestException(Throwable cause) {
        super(cause);
    }
}
