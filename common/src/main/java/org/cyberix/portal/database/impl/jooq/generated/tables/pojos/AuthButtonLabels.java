/*
 * Immutable, serializable holder for one row of AUTH_BUTTON_LABELS, pairing a portal id and button
 * id with a language code and its label text. It is filled once through either constructor and
 * only read afterwards.
 */
package org.cyberix.portal.database.impl.jooq.generated.tables.pojos;

import java.io.Serializable;

/**
 * Кнопки авторизации - тексты
 *
 */
public class AuthButtonLabels implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Integer portalId;
	private final String buttonId;
	private final String lang;
	private final String label;

	public AuthButtonLabels(
		AuthButtonLabels value
	)
	{
		// This is the copy constructor: a null argument throws NullPointerException here. The
		// immutable Integer and String values of the source are shared, not duplicated.
		this.portalId = value.portalId;
		this.buttonId = value.buttonId;
		this.lang = value.lang;
		this.label = value.label;
	}

	public AuthButtonLabels(
		Integer portalId,
		String buttonId,
		String lang,
		String label
	)
	{
		this.portalId = portalId;
		this.buttonId = buttonId;
		this.lang = lang;
		this.label = label;
	}

	/**
	 * Getter for <code>AUTH_BUTTON_LABELS.PORTAL_ID</code>.
	 */
	public Integer getPortalId()
	{
		return this.portalId;
	}

	/**
	 * Getter for <code>AUTH_BUTTON_LABELS.BUTTON_ID</code>.
	 */
	public String getButtonId()
	{
		return this.buttonId;
	}

	/**
	 * Getter for <code>AUTH_BUTTON_LABELS.LANG</code>. код языка
	 */
	public String getLang()
	{
		return this.lang;
	}

	/**
	 * Getter for <code>AUTH_BUTTON_LABELS.LABEL</code>.
	 */
	public String getLabel()
	{
		return this.label;
	}

	@Override
	public String toString()
	{
		// Fields are joined with ", " in column order, and any null prints as "null". For example,
		// (1, "btn", "en", null) gives "AuthButtonLabels (1, btn, en, null)".
		StringBuilder sb = new StringBuilder("AuthButtonLabels (");
		sb.append(portalId);
		sb.append(", ").append(buttonId);
		sb.append(", ").append(lang);
		sb.append(", ").append(label);
		sb.append(")");
		return sb.toString();
	}
}
