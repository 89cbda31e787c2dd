/*
 * Holds one mapped attribute: its entity, name, column, member type, size figures, default value
 * and an optional sequence. The four-argument constructor leaves the type as String, the size
 * figures at zero and the default value empty. Only the sequence can change after construction,
 * and its presence alone makes the attribute an autonumber.
 */
package com.dravivo.connectionbus.modelsynchronization.analysis.mapping;

import com.dravivo.datastorage.model.MemberDataType;

import java.util.UUID;

public class Attribute {

	private final UUID guid;
	private final Entity entity;
	private final String attributeName;
	private final String columnName;
	private AttributeSequence attributeSequence;
	/**
	 * This default type is mapped to NVARCHAR by getColumnType.
	 */
	private MemberDataType type = new MemberDataType.String();
	private int length;
	private int precision;
	private int scale;
	private String defaultValue = "";

	public Attribute(UUID guid, Entity entity, String attributeName, String columnName) {
		this.guid = guid;
		this.entity = entity;
		this.attributeName = attributeName;
		this.columnName = columnName;
	}

	/**
	 * A null default value is kept as the empty string.
	 */
	public Attribute(UUID guid, Entity entity, String attributeName, String columnName, MemberDataType type,
			int length, int precision, int scale, String defaultValue) {
		this(guid, entity, attributeName, columnName);
		this.type = type;
		this.length = length;
		this.precision = precision;
		this.scale = scale;
		this.defaultValue = defaultValue == null ? "" : defaultValue;
	}

	public UUID getGuid() {
		return guid;
	}

	public Entity getEntity() {
		return entity;
	}

	public String getAttributeName() {
		return attributeName;
	}

	public String getColumnName() {
		return columnName;
	}

	/**
	 * True exactly when a sequence has been set; setting it back to null turns the autonumber off
	 * again.
	 */
	public boolean isAutoNumber() {
		return attributeSequence != null;
	}

	/**
	 * Null when the attribute is no autonumber.
	 */
	public AttributeSequence getAttributeSequence() {
		return attributeSequence;
	}

	/**
	 * Passing null here makes isAutoNumber false, and convertToTable then builds the column
	 * without a sequence.
	 */
	public void setAttributeSequence(AttributeSequence attributeSequence) {
		this.attributeSequence = attributeSequence;
	}

	public MemberDataType getType() {
		return type;
	}

	public int getLength() {
		return length;
	}

	public int getPrecision() {
		return precision;
	}

	public int getScale() {
		return scale;
	}

	public String getDefaultValue() {
		return defaultValue;
	}
}
