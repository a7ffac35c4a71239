/*
 * Communication-failure exception that always passes 0 as its error code.
 */
package org.cyberix.portal.objectpool.smart.error;

public class SmartCommunicationException extends SmartException {

    public SmartCommunicationException(final String msg) {
        super(msg, 0);
    }

}
