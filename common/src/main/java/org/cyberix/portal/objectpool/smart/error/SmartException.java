package org.cyberix.portal.objectpool.smart.error;

/**
 * Ошибка обращения к API SMART. The code is the HTTP status of the failed answer, or 0 when no
 * answer was received. Unchecked, so it passes through the RestTemplate error handler unchanged.
 */
public class SmartException extends RuntimeException {

    private final int code;

    public SmartException(String message, int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
