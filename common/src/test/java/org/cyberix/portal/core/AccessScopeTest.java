/*
 * Checks how domain names map to access scopes and how scopes nest.
 */
package org.cyberix.portal.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AccessScopeTest {

    @Test
    void scopesIncludeTheScopesBelowThem() {
        AccessScope portal = AccessScope.fromDomainString("Example.com");
        AccessScope poll = AccessScope.fromDomainString("wifi.example.com");

        // A scope stores the labels in reverse order, joined by slashes. Example.com still covers
        // wifi.example.com, so letter case does not matter. example.co does not include
        // example.com, so matching goes by whole labels.
        assertEquals("com/example/wifi", poll.value());
        assertEquals("wifi.example.com", poll.toDomainString());
        assertTrue(poll.coveredBy(portal));
        assertTrue(AccessScope.ROOT.includes(portal));
        assertFalse(portal.coveredBy(poll));
        assertFalse(AccessScope.fromDomainString("example.co").includes(portal));
    }
}
