package org.cyberix.portal.exception;

/**
 * Исключение, возникающее в реализации различных типов Captive портала.
 */
public class CaptiveException extends CyberixRuntimeException {
}
