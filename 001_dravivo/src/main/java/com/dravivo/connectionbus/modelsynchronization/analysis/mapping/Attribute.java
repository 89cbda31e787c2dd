package com.dravivo.connectionbus.modelsynchronization.analysis.mapping;

import java.util.UUID;

public class Attribute {

	private final UUID guid;
	private final Entity entity;
	private final String attributeName;
	private final String columnName;
	private AttributeSequence attributeSequence;

	public Attribute(UUID guid, Entity entity, String attributeName, String columnName) {
		this.guid = guid;
		this.entity = entity;
		this.attributeName = attributeName;
		this.columnName = columnName;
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

	public boolean isAutoNumber() {
		return attributeSequence != null;
	}

	/**
	 * Null when the attribute is no autonumber.
	 */
	public AttributeSequence getAttributeSequence() {
		return attributeSequence;
	}

	public void setAttributeSequence(AttributeSequence attributeSequence) {
		this.attributeSequence = attributeSequence;
	}
}
