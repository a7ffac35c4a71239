/*
 * Signals an unreachable PCRF service; message and cause come from the constructor, while the BRAS
 * session is attached afterwards through the setter and may remain null.
 */
package org.cyberix.portal.exception;

import org.cyberix.portal.object.BrasSession;

/**
 * Исключение возникает при недоступности PCRF сервиса. Имеет поле {@link BrasSession}.
 */
public class PcrfUnavailableException extends CyberixRuntimeException {

    private BrasSession brasSession;

    public PcrfUnavailableException(String message, Throwable cause) {
        super(message, cause);
    }

    public BrasSession getBrasSession() {
        return brasSession;
    }

    public void setBrasSession(BrasSession brasSession) {
        this.brasSession = brasSession;
    }

    @Override
    public String toString() {
        // If no session was set, the text ends with ": null".
        return getMessage() + ": " + brasSession;
    }
}
