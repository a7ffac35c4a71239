/*
 * Lists the router kinds the portal tells apart, each with a string id, and finds a constant by id
 * through a map built once from all the values; an id with no entry yields null, as Map.get
 * returns.
 */
package org.cyberix.portal.app;

import java.util.Map;

import org.cyberix.portal.core.util.EnumUtils;

/**
 * Defines types of the routers used by portal.
 */
public enum Router {
    ACCESS_POINT("CYBERIX_AP"),
    BRAS("bras"),
    CISCO("cisco");

    private static final Map<String, Router> BY_ID = EnumUtils.collectToMap(Router.values(), Router::getId);

    private final String id;

    Router(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public static Router getById(String id) {
        return BY_ID.get(id);
    }
}
