package org.cyberix.portal.web.commons.exceptions;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * При отстутствии какой либо сущности,
 * выбрасываем это исключение
 *
 */
@ResponseStatus(HttpStatus.NOT_FOUND)
public class NotFoundException extends RuntimeException {

    /**
     * Carries the message text. The annotation maps the exception to a 404 response.
     */
    public NotFoundException(String message) {
        super(message);
    }

}
