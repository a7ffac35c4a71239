/*
 * Holds the three domain type strings and throws if the class is instantiated, even by reflection.
 */
package org.cyberix.portal.admin;

/** Константы для domain. */

public final class DomainCons {

	private DomainCons() {
		throw new UnsupportedOperationException();
	}

	public static final String TYPE_SERVICE = "service";
	public static final String TYPE_BOTH = "both";
	public static final String TYPE_AP = "ap";

}
