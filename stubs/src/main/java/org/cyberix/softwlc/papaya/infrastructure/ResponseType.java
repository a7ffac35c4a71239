package org.cyberix.softwlc.papaya.infrastructure;

/**
 * Stand-in for the maker's Papaya (Mobile ID) client library (module stubs): the classes of HTTP
 * answer.
 */
public enum ResponseType {
    Success,
    Informational,
    Redirection,
    ClientError,
    ServerError
}
