package org.cyberix.portal.exception;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Базовое служебное исключение с кодом ошибки, проверяемое на этапе компиляции.
 * Without an explicit message, the text is built from the parameters joined by spaces, e.g.
 * code 4004 with {"Pool ID can not be null"} gives "Pool ID can not be null". The code is not part
 * of the text; it is read with {@link #getCode()}.
 */
public class CyberixException extends Exception {

    private int code;

    public CyberixException(int code, Object... params) {
        super(join(params));
        this.code = code;
    }

    /**
     * Without parameters the message is that of the cause.
     */
    public CyberixException(Throwable cause, Object... params) {
        super(params == null || params.length == 0 ? (cause == null ? null : cause.toString()) : join(params), cause);
    }

    public CyberixException(String message, Throwable cause) {
        super(message, cause);
    }

    public CyberixException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    protected void setCode(int code) {
        this.code = code;
    }

    private static String join(Object[] params) {
        if (params == null || params.length == 0) {
            return null;
        }
        return Arrays.stream(params).map(String::valueOf).collect(Collectors.joining(" "));
    }
}
