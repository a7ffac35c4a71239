package org.cyberix.portal.exception;

/**
 * Исключение выбрасывается в случае внутренней ошибки веб портала.
 * Сообщение локализуется по ключу {@code error.message}.
 */
public class InternalServerErrorException extends LocalizedRuntimeException {

    /**
     * One shared empty array serves as the parameter list, since no parameters are passed for
     * "error.message".
     */
    private static final Object[] EMPTY_ARRAY = new Object[0];

    public InternalServerErrorException(String message) {
        super(message, "error.message", EMPTY_ARRAY);
    }

    public InternalServerErrorException(String message, Exception ex) {
        super(message, ex, "error.message", EMPTY_ARRAY);
    }
}
