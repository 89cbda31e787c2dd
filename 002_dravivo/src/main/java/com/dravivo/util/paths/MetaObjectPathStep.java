package com.dravivo.util.paths;

/**
 * One step of a path: over an association to an entity.
 */
public class MetaObjectPathStep {
	private final String associationName;
	private final String metaObjectName;

	public MetaObjectPathStep(String associationName, String metaObjectName) {
		this.associationName = associationName;
		this.metaObjectName = metaObjectName;
	}

	public String getAssociationName() {
		return associationName;
	}

	public String getMetaObjectName() {
		return metaObjectName;
	}

	@Override
	public String toString() {
		return associationName + "/" + metaObjectName;
	}
}
