/*
 * Mutable jOOQ record for AUTH_BUTTON_LABELS. The typed getters and setters map to fixed slots 0
 * to 3, and the Record4 methods (field, value, component and values) are thin wrappers over those
 * accessors. Setters return this for chaining, and each write goes through jOOQ's set, which marks
 * the field changed for a later store or update. Both constructors bind the record to the
 * AUTH_BUTTON_LABELS table without attaching a database configuration.
 */
package org.cyberix.portal.database.impl.jooq.generated.tables.records;

import org.cyberix.portal.database.impl.jooq.generated.tables.AuthButtonLabels;
import org.jooq.Field;
import org.jooq.Record3;
import org.jooq.Record4;
import org.jooq.Row4;
import org.jooq.impl.UpdatableRecordImpl;

/**
 * Кнопки авторизации - тексты
 *
 */
public class AuthButtonLabelsRecord extends UpdatableRecordImpl<AuthButtonLabelsRecord> implements Record4<Integer, String, String, String> {

	private static final long serialVersionUID = 1L;

	/**
	 * Setter for <code>AUTH_BUTTON_LABELS.PORTAL_ID</code>.
	 */
	public AuthButtonLabelsRecord setPortalId(Integer value)
	{
		set(0, value);
		return this;
	}

	/**
	 * Getter for <code>AUTH_BUTTON_LABELS.PORTAL_ID</code>.
	 */
	public Integer getPortalId()
	{
		// The cast assumes slot 0 holds PORTAL_ID. Slots 0 to 3 must follow the table's column
		// order, or these casts fail at run time.
		return (Integer)get(0);
	}

	/**
	 * Setter for <code>AUTH_BUTTON_LABELS.BUTTON_ID</code>.
	 */
	public AuthButtonLabelsRecord setButtonId(String value)
	{
		set(1, value);
		return this;
	}

	/**
	 * Getter for <code>AUTH_BUTTON_LABELS.BUTTON_ID</code>.
	 */
	public String getButtonId()
	{
		return (String)get(1);
	}

	/**
	 * Setter for <code>AUTH_BUTTON_LABELS.LANG</code>. код языка
	 */
	public AuthButtonLabelsRecord setLang(String value)
	{
		set(2, value);
		return this;
	}

	/**
	 * Getter for <code>AUTH_BUTTON_LABELS.LANG</code>. код языка
	 */
	public String getLang()
	{
		// The language code lives in slot 2, between the button id and the label, matching field3.
		return (String)get(2);
	}

	/**
	 * Setter for <code>AUTH_BUTTON_LABELS.LABEL</code>.
	 */
	public AuthButtonLabelsRecord setLabel(String value)
	{
		set(3, value);
		return this;
	}

	/**
	 * Getter for <code>AUTH_BUTTON_LABELS.LABEL</code>.
	 */
	public String getLabel()
	{
		return (String)get(3);
	}

	// -------------------------------------------------------------------------
	// Primary key information
	// -------------------------------------------------------------------------

	@Override
	public Record3<Integer, String, String> key()
	{
		// The raw cast narrows the parent's key to a three-value Integer, String, String record.
		// It holds only while the table's primary key has those column types in that order.
		return (Record3) super.key();
	}

	// -------------------------------------------------------------------------
	// Record4 type implementation
	// -------------------------------------------------------------------------

	@Override
	public Row4<Integer, String, String, String> fieldsRow()
	{
		// This returns column references typed in the order of field1 to field4; valuesRow returns
		// the current values in the same order.
		return (Row4) super.fieldsRow();
	}

	@Override
	public Row4<Integer, String, String, String> valuesRow()
	{
		return (Row4) super.valuesRow();
	}

	/**
	 * field1 to field4 return the table's static column definitions, not data. Their order must
	 * match slots 0 to 3.
	 */
	public Field<Integer> field1()
	{
		return AuthButtonLabels.AUTH_BUTTON_LABELS.PORTAL_ID;
	}

	public Field<String> field2()
	{
		return AuthButtonLabels.AUTH_BUTTON_LABELS.BUTTON_ID;
	}

	public Field<String> field3()
	{
		return AuthButtonLabels.AUTH_BUTTON_LABELS.LANG;
	}

	public Field<String> field4()
	{
		return AuthButtonLabels.AUTH_BUTTON_LABELS.LABEL;
	}

	@Override
	public Integer component1()
	{
		// component1 to component4 return the same values as value1 to value4, since both read
		// through the typed getters.
		return getPortalId();
	}

	@Override
	public String component2()
	{
		return getButtonId();
	}

	@Override
	public String component3()
	{
		return getLang();
	}

	@Override
	public String component4()
	{
		return getLabel();
	}

	@Override
	public Integer value1()
	{
		return getPortalId();
	}

	@Override
	public String value2()
	{
		return getButtonId();
	}

	@Override
	public String value3()
	{
		return getLang();
	}

	@Override
	public String value4()
	{
		return getLabel();
	}

	@Override
	public AuthButtonLabelsRecord value1(Integer value)
	{
		// The value setters delegate to the typed setters, so all write paths share one slot index
		// and the same change tracking.
		setPortalId(value);
		return this;
	}

	@Override
	public AuthButtonLabelsRecord value2(String value)
	{
		setButtonId(value);
		return this;
	}

	@Override
	public AuthButtonLabelsRecord value3(String value)
	{
		setLang(value);
		return this;
	}

	@Override
	public AuthButtonLabelsRecord value4(String value)
	{
		setLabel(value);
		return this;
	}

	@Override
	public AuthButtonLabelsRecord values(
		Integer value1,
		String value2,
		String value3,
		String value4
	)
	{
		// The four slots are written in order 1 to 4. A null argument is stored as null, not
		// skipped, so values(...) replaces every column.
		value1(value1);
		value2(value2);
		value3(value3);
		value4(value4);
		return this;
	}

	// -------------------------------------------------------------------------
	// Constructors
	// -------------------------------------------------------------------------

	/**
	 * Create a detached AuthButtonLabelsRecord
	 */
	public AuthButtonLabelsRecord()
	{
		// The new record is detached, so persisting it requires attaching a configuration first,
		// for example with attach or by creating it through DSLContext.newRecord.
		super(AuthButtonLabels.AUTH_BUTTON_LABELS);
	}

	/**
	 * Create a detached, initialised AuthButtonLabelsRecord
	 */
	public AuthButtonLabelsRecord(
		Integer portalId,
		String buttonId,
		String lang,
		String label
	)
	{
		super(AuthButtonLabels.AUTH_BUTTON_LABELS);

		// super must bind the table before these setters run, because set resolves slots against
		// its fields. Each setter marks its field changed, so all four columns, nulls included,
		// are written on a later store.
		setPortalId(portalId);
		setButtonId(buttonId);
		setLang(lang);
		setLabel(label);
	}
}
