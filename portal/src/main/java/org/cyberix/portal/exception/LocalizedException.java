/*
 * Exception that carries a message key and format parameters next to an internal message. The text
 * returned to callers as the localized message is resolved through MessageService and stays
 * separate from the internal message.
 */
package org.cyberix.portal.exception;

import org.cyberix.portal.web.commons.MessageService;

public class LocalizedException extends CyberixException {
    private final String messageKey;
    private final Object[] parameters;

    public LocalizedException(Throwable cause, String internalMessage, String messageKey, Object... parameters) {
        super(internalMessage, cause);
        this.messageKey = messageKey;
        this.parameters = parameters;
    }

    public LocalizedException(int code, Throwable cause, String internalMessage, String messageKey, Object... parameters) {
        super(code, internalMessage, cause);
        this.messageKey = messageKey;
        this.parameters = parameters;
    }
    
    public LocalizedException(int code, String internalMessage, String messageKey, Object... parameters) {
        // Without a cause, the internal message goes to the superclass wrapped in a one-element
        // array rather than as a plain message.
        super(code, new Object[] {internalMessage});
        this.messageKey = messageKey;
        this.parameters = parameters;
    }

    public LocalizedException(String internalMessage, String messageKey, Object... parameters) {
        // Code 1 is used when the caller gives no code.
        super(1, new Object[] {internalMessage});
        this.messageKey = messageKey;
        this.parameters = parameters;
    }

    public String getMessageKey() {
        return messageKey;
    }

    public Object[] getParameters() {
        return parameters;
    }

    @Override
    public String getLocalizedMessage() {
        // Resolved again on every call from the stored key and parameters; the array is the one
        // passed in, not a copy.
        return MessageService.getMessage(messageKey, parameters);
    }
}
