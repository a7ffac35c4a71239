/*
 * Carries a plain message, passed to the base class as its only parameter with code 1.
 */
package org.cyberix.portal.exception;

public class SatsException extends CyberixException {

    private final String message;

    public SatsException(String message) {
        super(1, new Object[]{message});
        this.message = message;
    }

    /**
     * Returns the stored text instead of the inherited message.
     */
    @Override
    public String getMessage() {
        return this.message;
    }
}
