package org.cyberix.softwlc.pcrf.client.tools;

/**
 * Stand-in for the maker's PCRF client library (module stubs): a failed PCRF call.
 */
public class ApiException extends Exception {

    public ApiException(String message) {
        super(message);
    }
}
