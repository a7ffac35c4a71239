package org.cyberix.portal.admin;

import org.springframework.test.context.TestPropertySource;

/** SSO of the RTK, version 1.0. */
@TestPropertySource(properties = {"sso.provider=rtk", "sso.version=1.0"})
class SsoRtkVersion1Test extends SsoLoginTest {
}
