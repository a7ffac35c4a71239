/*
 * Adds no behaviour of its own: it hands the internal message, message key and parameters
 * unchanged to LocalizedRuntimeException, giving callers a distinct type to catch.
 */
package org.cyberix.portal.exception;

public class CiscoStatusCodeException extends LocalizedRuntimeException {
    public CiscoStatusCodeException(final String internalMsg,
                                    final String messageKey,
                                    final Object[] parameters) {
        super(internalMsg, messageKey, parameters);
    }
}
