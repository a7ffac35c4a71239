package org.cyberix.portal.management.database.exception;

/**
 * A migration that can't be found, built or applied. Unchecked, since the scanner throws it from
 * the suppliers that run the migration methods.
 */
public class MigrationException extends RuntimeException {
    public MigrationException(String message) {
        super(message);
    }

    public MigrationException(String message, Throwable cause) {
        super(message, cause);
    }
}
