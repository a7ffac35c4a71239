package org.cyberix.softwlc.notification.event;

/**
 * Stand-in for the maker's notification gateway (NGW) client library (module stubs): the kinds of
 * event the gateway reports.
 */
public enum EventType {
    /** A subscriber called one of the gateway's numbers. */
    CALL,
    /** A subscriber texted one of the gateway's numbers. */
    SMS,
    /** A call the gateway made has ended. */
    CALL_COMPLETION
}
