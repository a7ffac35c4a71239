package org.cyberix.portal.exception;

/**
 * Ошибка, текст которой показывается пользователю как предупреждение. The parameters are
 * usually one localized message; several are joined by spaces. The code is always 1.
 */
public class MessageException extends CyberixException {

    public MessageException(Object... params) {
        super(1, params);
    }
}
