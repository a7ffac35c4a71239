package org.cyberix.logging.client.object;

/**
 * Stand-in for the maker's logging service client library (module stubs): an action a user took, by
 * its id.
 */
public interface Action {

    String getAction();
}
