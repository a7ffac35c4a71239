/*
 * Tells whether a tracked key is an IP address or a username.
 */
package org.cyberix.portal.admin.components.prison;

public enum ViolationType {
	IP,
	LOGIN
}
