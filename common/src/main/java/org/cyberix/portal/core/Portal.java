package org.cyberix.portal.core;

import lombok.Value;

/**
 * Виртуальный портал: a row of the portals table.
 */
@Value
public class Portal {
    int id;
    String name;
    AccessScope scope;
}
