/*
 * Extends SelectorLocation with primary-key and foreign-key flags, an explicit column name and a
 * meta-object name. Each setter returns this so calls can be chained. Equality and hashing include
 * these fields alongside the superclass state.
 */
package com.dravivo.connectionbus.retrieve.query.mapping;

import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;

import java.util.Objects;

public class DsSelectorLocation extends SelectorLocation {

	private boolean isPrimaryKey;
	private boolean isForeignKey;

	private String columnName;
	private String metaObjectName;

	public DsSelectorLocation(String column)
	{
		super( column );
	}

	public DsSelectorLocation( String column, String alias )
	{
		super( column, alias );
	}

	public boolean isForeignKey() {
		return isForeignKey;
	}

	public DsSelectorLocation setForeignKey(boolean foreignKey) {
		isForeignKey = foreignKey;
		return this;
	}

	public boolean isPrimaryKey() {
		return isPrimaryKey;
	}

	public DsSelectorLocation setPrimaryKey(boolean primaryKey) {
		isPrimaryKey = primaryKey;
		return this;
	}

	/**
	 * Returns the explicit name when one is set. Otherwise a two-element path is joined with a
	 * dot, for example ["o1", "title"] gives "o1.title", and any other size gives the last
	 * element.
	 */
	public String getColumnName() {

		String result = columnName;

		if ( result == null )
		{
			if ( this.size() == 2 )
			{
				result = get(0) + "." + get(1);
			}
			else
			{
				result = this.getLastElement();
			}
		}

		return result;
	}

	public DsSelectorLocation setColumnName(String columnName) {
		this.columnName = columnName;
		return this;
	}

	public final String getMetaObjectName() {
		return metaObjectName;
	}

	public final DsSelectorLocation setMetaObjectName(String metaObjectName) {
		this.metaObjectName = metaObjectName;
		return this;
	}

	@Override
	public DsSelectorLocation clone()
	{
		// The result of super.clone is cast back to this type.
		return (DsSelectorLocation) super.clone();
	}


	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// An exact class match is required, so an instance of a subclass never equals an instance
		// of this class.
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;
		DsSelectorLocation that = (DsSelectorLocation) o;
		return isPrimaryKey == that.isPrimaryKey &&
				isForeignKey == that.isForeignKey &&
				Objects.equals(columnName, that.columnName) &&
				Objects.equals(metaObjectName, that.metaObjectName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), isPrimaryKey, isForeignKey, columnName, metaObjectName);
	}
}
