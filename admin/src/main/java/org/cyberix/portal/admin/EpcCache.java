package org.cyberix.portal.admin;

/**
 *  Констаты для кэша.
 */

public final class EpcCache {

	/**
	 * Throwing also blocks creating an instance through reflection.
	 */
	private EpcCache() {
		throw new UnsupportedOperationException();
	}

	/**
	 * These are cache names. Every place that uses a cache must use exactly the same string.
	 */
	public static final String DOMAIN_TREE_CACHE = "domainTreeCache"; // ноды доменного дерева
	public static final String PRISONER_CACHE = "prisonerCache"; // несоответствующие текущей версии портала
	public static final String SUSPECT_CACHE = "suspectCache"; // отличные от текущей прелоада
	public static final String SESSION_CACHE = "sessionCache"; // сессии
	public static final String NBI_USER_CACHE = "nbiUserCache"; // пользователи NBI
}
