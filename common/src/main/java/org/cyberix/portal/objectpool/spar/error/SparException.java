package org.cyberix.portal.objectpool.spar.error;

/**
 * Ошибка обращения к API SPAR. The code is the HTTP status of the failed answer, or 0 when no
 * answer was received. Unchecked, so it passes through the RestTemplate error handler unchanged.
 */
public class SparException extends RuntimeException {

    private final int code;

    public SparException(String message, int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
