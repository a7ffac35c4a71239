package org.cyberix.softwlc.notification.template;

/**
 * Stand-in for the maker's notification gateway (NGW) client library (module stubs): the groups of
 * SMS templates.
 */
public enum TemplateCategory {
    /** Templates of the messages the captive portal sends. */
    portal
}
