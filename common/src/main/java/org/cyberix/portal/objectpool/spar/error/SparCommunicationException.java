/*
 * SparException for communication failures, built with the numeric code 0.
 */
package org.cyberix.portal.objectpool.spar.error;

public class SparCommunicationException extends SparException {

    public SparCommunicationException(String msg) {
        super(msg, 0);
    }
}
