/*
 * Kinds of event a logged action can have, each carrying the capitalised verb that the action
 * enums put first in their readable text.
 */
package org.cyberix.portal.admin.log;

/**
 * Events in system
 */
public enum Event {
    CREATE("Create"),
    DELETE("Delete"),
    UPDATE("Update"),
    EDIT("Edit"),
    AUTHORIZATION("Authorization"),
    LOGOUT("Logout"),
    SYSTEM("System");

    private final String action;

    Event(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }
}
