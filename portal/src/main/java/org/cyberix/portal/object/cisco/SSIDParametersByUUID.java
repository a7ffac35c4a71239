package org.cyberix.portal.object.cisco;

import lombok.Value;

/**
 * The SSID, its service and geo domains and the portal that NBI links to a Cisco WLC portal UUID.
 */
@Value
public class SSIDParametersByUUID {
    String ssidName;
    String serviceDomain;
    String geoDomain;
    String portalName;
}
