package org.cyberix.softwlc.papaya.client.model;

/**
 * Stand-in for the maker's Papaya (Mobile ID) client library (module stubs): the outcome of an SMS
 * code check.
 */
public enum SmsCodeCheckResponse {
    correct,
    incorrect,
    limit_reached,
    failed
}
