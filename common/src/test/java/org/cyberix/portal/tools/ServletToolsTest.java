package org.cyberix.portal.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class ServletToolsTest {

    @Test
    void forwardedAddressCountsOnlyFromALocalProxy() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("X-Forwarded-For", "198.51.100.7");

        request.setRemoteAddr("10.0.0.2");
        assertEquals("198.51.100.7", ServletTools.getClientIpAddress(request));
        // The same request and header are reused, so only the peer address changes the result.
        request.setRemoteAddr("203.0.113.5");
        assertEquals("203.0.113.5", ServletTools.getClientIpAddress(request));
    }
}
