/*
 * Immutable, serializable holder for one row of AUTH_BUTTON_DEFAULTS. Either constructor fills the
 * five final fields once, the getters only read them back, and toString prints them in column
 * order.
 */
package org.cyberix.portal.database.impl.jooq.generated.tables.pojos;

import java.io.Serializable;

/**
 * Кнопки авторизации - значения по умолчанию
 *
 */
public class AuthButtonDefaults implements Serializable {

	/**
	 * A fixed serial version keeps the stream class identity stable instead of relying on the
	 * value the JVM would compute from the class shape.
	 */
	private static final long serialVersionUID = 1L;

	private final Integer portalId;
	private final String buttonId;
	private final Integer position;
	/**
	 * These flags are Boolean wrappers, so a column with no value is carried as null rather than
	 * false, and callers unboxing them must check for null first.
	 */
	private final Boolean isAlwaysFirst;
	private final Boolean isAlwaysLast;

	public AuthButtonDefaults(
		AuthButtonDefaults value
	)
	{
		// This is the copy constructor: a null argument throws NullPointerException on this first
		// read. The field values are shared with the source, which is harmless because Integer,
		// String and Boolean are immutable.
		this.portalId = value.portalId;
		this.buttonId = value.buttonId;
		this.position = value.position;
		this.isAlwaysFirst = value.isAlwaysFirst;
		this.isAlwaysLast = value.isAlwaysLast;
	}

	public AuthButtonDefaults(
		Integer portalId,
		String buttonId,
		Integer position,
		Boolean isAlwaysFirst,
		Boolean isAlwaysLast
	)
	{
		this.portalId = portalId;
		this.buttonId = buttonId;
		this.position = position;
		this.isAlwaysFirst = isAlwaysFirst;
		this.isAlwaysLast = isAlwaysLast;
	}

	/**
	 * Getter for <code>AUTH_BUTTON_DEFAULTS.PORTAL_ID</code>.
	 */
	public Integer getPortalId()
	{
		return this.portalId;
	}

	/**
	 * Getter for <code>AUTH_BUTTON_DEFAULTS.BUTTON_ID</code>.
	 */
	public String getButtonId()
	{
		return this.buttonId;
	}

	/**
	 * Getter for <code>AUTH_BUTTON_DEFAULTS.POSITION</code>. позиция
	 */
	public Integer getPosition()
	{
		return this.position;
	}

	/**
	 * Getter for <code>AUTH_BUTTON_DEFAULTS.IS_ALWAYS_FIRST</code>. всегя в
	 * начале
	 */
	public Boolean getIsAlwaysFirst()
	{
		return this.isAlwaysFirst;
	}

	/**
	 * Getter for <code>AUTH_BUTTON_DEFAULTS.IS_ALWAYS_LAST</code>. всегда в
	 * конце
	 */
	public Boolean getIsAlwaysLast()
	{
		return this.isAlwaysLast;
	}

	@Override
	public String toString()
	{
		// Nulls are appended as the text "null". For example, the row (1, null, 2, true, false)
		// prints as "AuthButtonDefaults (1, null, 2, true, false)".
		StringBuilder sb = new StringBuilder("AuthButtonDefaults (");
		sb.append(portalId);
		sb.append(", ").append(buttonId);
		sb.append(", ").append(position);
		sb.append(", ").append(isAlwaysFirst);
		sb.append(", ").append(isAlwaysLast);
		sb.append(")");
		return sb.toString();
	}
}
