package org.cyberix.portal.exception;

import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * Исключение с кодом ошибки
 * Пример - ошибка 1002 - код ошибки которое содержит информацию о месте ошибки.
 * При чтении логов поможет найти и починить источник ошибки
 */
public class EncodedException extends CyberixRuntimeException {
    private final ErrorCode errorCode;
    private final StackTraceElement source;

    public EncodedException(ErrorCode errorCode) {
        this(errorCode, null, null);
    }

    public EncodedException(ErrorCode errorCode, Throwable throwable) {
        // With a cause but no message, the enum name becomes the message, e.g.
        // "AP_INCORRECT_SECRET".
        this(errorCode, errorCode.name(), throwable);
    }

    public EncodedException(ErrorCode errorCode, String message) {
        this(errorCode, message, null);
    }

    public EncodedException(ErrorCode errorCode, String message, Throwable throwable) {
        super(message, throwable);
        this.errorCode = errorCode;
        this.source = lookupSource();
    }

    public StackTraceElement getSource() {
        return source;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    /**
     * Frames of this class (constructors, this method) are dropped, but frames of subclasses are
     * not, so for a subclass the source is the subclass constructor. Returns null when no frame is
     * left.
     */
    private StackTraceElement lookupSource() {
        return Stream.of(Thread.currentThread().getStackTrace())
                .skip(1) // Пропускает метод getStackTrace
                .filter(e -> !EncodedException.class.getName().equals(e.getClassName()))
                .findFirst()
                .orElse(null);
    }
    
    /**
     * @return String-представление ошибки
     * <br> Пример 1 - "code 1002:AP_INCORRECT_SECRET Incorrect secret. Source:com.myproduct.CheckClass.checkSecret(line:55)"
     */
    @Override
    public String toString() {
        // A null message prints as an empty string, e.g. "code 1001:AP_HEADER_MISSING .
        // Source:...".
        return errorCode.toString() + " " + StringUtils.defaultString(getMessage()) + ". Source:" + source.getClassName() +
                "." + source.getMethodName() + "(line:" + source.getLineNumber() + ")";
    }
}
