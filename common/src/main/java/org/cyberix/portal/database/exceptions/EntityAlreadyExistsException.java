package org.cyberix.portal.database.exceptions;

/**
 * Сущность с таким ключом уже есть в базе данных.
 */
public class EntityAlreadyExistsException extends RuntimeException {

    public EntityAlreadyExistsException(String message) {
        super(message);
    }
}
