package org.cyberix.portal.exception;

/**
 * Системная ошибка: the cause is kept for the log, the parameters (usually a localized "system
 * error" text) form the message shown to the user.
 */
public class SystemErrorException extends CyberixException {

    public SystemErrorException(Throwable cause, Object... params) {
        super(cause, params);
    }
}
