package org.cyberix.portal.database.exceptions;

/**
 * Запрошенная сущность отсутствует в базе данных.
 */
public class EntityNotFoundException extends RuntimeException {

    public EntityNotFoundException(String message) {
        super(message);
    }
}
