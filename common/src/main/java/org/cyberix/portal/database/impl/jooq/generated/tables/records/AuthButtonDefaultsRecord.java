/*
 * Mutable jOOQ record for AUTH_BUTTON_DEFAULTS. Each typed setter and getter reads or writes a
 * fixed slot, 0 to 4, in the record's value array, and the Record5 methods (field, value,
 * component and values) are thin wrappers over those same accessors. Setters return this so calls
 * can be chained. Writes go through jOOQ's set, which flags the field as changed so a later store
 * or update includes it. Both constructors bind the record to the AUTH_BUTTON_DEFAULTS table but
 * leave it detached from any database configuration.
 */
package org.cyberix.portal.database.impl.jooq.generated.tables.records;

import org.cyberix.portal.database.impl.jooq.generated.tables.AuthButtonDefaults;
import org.jooq.Field;
import org.jooq.Record2;
import org.jooq.Record5;
import org.jooq.Row5;
import org.jooq.impl.UpdatableRecordImpl;

/**
 * Кнопки авторизации - значения по умолчанию
 *
 */
public class AuthButtonDefaultsRecord extends UpdatableRecordImpl<AuthButtonDefaultsRecord> implements Record5<Integer, String, Integer, Boolean, Boolean> {

	private static final long serialVersionUID = 1L;

	/**
	 * Setter for <code>AUTH_BUTTON_DEFAULTS.PORTAL_ID</code>.
	 */
	public AuthButtonDefaultsRecord setPortalId(Integer value)
	{
		set(0, value);
		// Returning the record lets calls chain, e.g. new
		// AuthButtonDefaultsRecord().setPortalId(1).setButtonId(id).
		return this;
	}

	/**
	 * Getter for <code>AUTH_BUTTON_DEFAULTS.PORTAL_ID</code>.
	 */
	public Integer getPortalId()
	{
		// The unchecked cast relies on slot 0 holding the PORTAL_ID value. The slot numbers used
		// by every getter and setter must stay in the table's column order, or these casts fail at
		// run time.
		return (Integer)get(0);
	}

	/**
	 * Setter for <code>AUTH_BUTTON_DEFAULTS.BUTTON_ID</code>.
	 */
	public AuthButtonDefaultsRecord setButtonId(String value)
	{
		set(1, value);
		return this;
	}

	/**
	 * Getter for <code>AUTH_BUTTON_DEFAULTS.BUTTON_ID</code>.
	 */
	public String getButtonId()
	{
		return (String)get(1);
	}

	/**
	 * Setter for <code>AUTH_BUTTON_DEFAULTS.POSITION</code>. позиция
	 */
	public AuthButtonDefaultsRecord setPosition(Integer value)
	{
		set(2, value);
		return this;
	}

	/**
	 * Getter for <code>AUTH_BUTTON_DEFAULTS.POSITION</code>. позиция
	 */
	public Integer getPosition()
	{
		return (Integer)get(2);
	}

	/**
	 * Setter for <code>AUTH_BUTTON_DEFAULTS.IS_ALWAYS_FIRST</code>. всегя в
	 * начале
	 */
	public AuthButtonDefaultsRecord setIsAlwaysFirst(Boolean value)
	{
		set(3, value);
		return this;
	}

	/**
	 * Getter for <code>AUTH_BUTTON_DEFAULTS.IS_ALWAYS_FIRST</code>. всегя в
	 * начале
	 */
	public Boolean getIsAlwaysFirst()
	{
		return (Boolean)get(3);
	}

	/**
	 * Setter for <code>AUTH_BUTTON_DEFAULTS.IS_ALWAYS_LAST</code>. всегда в
	 * конце
	 */
	public AuthButtonDefaultsRecord setIsAlwaysLast(Boolean value)
	{
		set(4, value);
		return this;
	}

	/**
	 * Getter for <code>AUTH_BUTTON_DEFAULTS.IS_ALWAYS_LAST</code>. всегда в
	 * конце
	 */
	public Boolean getIsAlwaysLast()
	{
		return (Boolean)get(4);
	}

	// -------------------------------------------------------------------------
	// Primary key information
	// -------------------------------------------------------------------------

	@Override
	public Record2<Integer, String> key()
	{
		// The raw cast narrows the parent's key record to a two-value Integer, String form. It
		// holds only while the table's primary key has exactly those column types, in that order.
		return (Record2) super.key();
	}

	// -------------------------------------------------------------------------
	// Record5 type implementation
	// -------------------------------------------------------------------------

	@Override
	public Row5<Integer, String, Integer, Boolean, Boolean> fieldsRow()
	{
		// This returns the column references, not their values, typed in the same order as field1
		// to field5.
		return (Row5) super.fieldsRow();
	}

	@Override
	public Row5<Integer, String, Integer, Boolean, Boolean> valuesRow()
	{
		// Unlike fieldsRow, this returns the record's current values in slot order, nulls
		// included.
		return (Row5) super.valuesRow();
	}

	/**
	 * field1 to field5 return the static column definitions of the table. Their order must match
	 * slots 0 to 4 used by set and get.
	 */
	public Field<Integer> field1()
	{
		return AuthButtonDefaults.AUTH_BUTTON_DEFAULTS.PORTAL_ID;
	}

	public Field<String> field2()
	{
		return AuthButtonDefaults.AUTH_BUTTON_DEFAULTS.BUTTON_ID;
	}

	public Field<Integer> field3()
	{
		return AuthButtonDefaults.AUTH_BUTTON_DEFAULTS.POSITION;
	}

	public Field<Boolean> field4()
	{
		return AuthButtonDefaults.AUTH_BUTTON_DEFAULTS.IS_ALWAYS_FIRST;
	}

	public Field<Boolean> field5()
	{
		return AuthButtonDefaults.AUTH_BUTTON_DEFAULTS.IS_ALWAYS_LAST;
	}

	@Override
	public Integer component1()
	{
		// component1 to component5 return exactly what value1 to value5 return, because both read
		// through the same typed getters.
		return getPortalId();
	}

	@Override
	public String component2()
	{
		return getButtonId();
	}

	@Override
	public Integer component3()
	{
		return getPosition();
	}

	@Override
	public Boolean component4()
	{
		return getIsAlwaysFirst();
	}

	@Override
	public Boolean component5()
	{
		return getIsAlwaysLast();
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
	public Integer value3()
	{
		return getPosition();
	}

	@Override
	public Boolean value4()
	{
		return getIsAlwaysFirst();
	}

	@Override
	public Boolean value5()
	{
		return getIsAlwaysLast();
	}

	@Override
	public AuthButtonDefaultsRecord value1(Integer value)
	{
		// The value setters delegate to the typed setters, so every write path uses the same slot
		// index and change tracking.
		setPortalId(value);
		return this;
	}

	@Override
	public AuthButtonDefaultsRecord value2(String value)
	{
		setButtonId(value);
		return this;
	}

	@Override
	public AuthButtonDefaultsRecord value3(Integer value)
	{
		setPosition(value);
		return this;
	}

	@Override
	public AuthButtonDefaultsRecord value4(Boolean value)
	{
		setIsAlwaysFirst(value);
		return this;
	}

	@Override
	public AuthButtonDefaultsRecord value5(Boolean value)
	{
		setIsAlwaysLast(value);
		return this;
	}

	@Override
	public AuthButtonDefaultsRecord values(
		Integer value1,
		String value2,
		Integer value3,
		Boolean value4,
		Boolean value5
	)
	{
		// The five slots are written in order 1 to 5. Null arguments are stored as null rather
		// than skipped, so values(...) overwrites every column.
		value1(value1);
		value2(value2);
		value3(value3);
		value4(value4);
		value5(value5);
		return this;
	}

	// -------------------------------------------------------------------------
	// Constructors
	// -------------------------------------------------------------------------

	/**
	 * Create a detached AuthButtonDefaultsRecord
	 */
	public AuthButtonDefaultsRecord()
	{
		// With no configuration attached, store, update and delete cannot reach a database until
		// the record is attached, for example through attach or by creating it with
		// DSLContext.newRecord.
		super(AuthButtonDefaults.AUTH_BUTTON_DEFAULTS);
	}

	/**
	 * Create a detached, initialised AuthButtonDefaultsRecord
	 */
	public AuthButtonDefaultsRecord(
		Integer portalId,
		String buttonId,
		Integer position,
		Boolean isAlwaysFirst,
		Boolean isAlwaysLast
	)
	{
		super(AuthButtonDefaults.AUTH_BUTTON_DEFAULTS);

		// The table is passed to super first because set resolves slot indexes against that
		// table's fields. Each call marks its field changed, so a record built this way will write
		// all five columns, nulls included.
		setPortalId(portalId);
		setButtonId(buttonId);
		setPosition(position);
		setIsAlwaysFirst(isAlwaysFirst);
		setIsAlwaysLast(isAlwaysLast);
	}
}
