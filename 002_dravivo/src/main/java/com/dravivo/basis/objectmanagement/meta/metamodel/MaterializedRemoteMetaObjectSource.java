package com.dravivo.basis.objectmanagement.meta.metamodel;

import com.dravivo.objectmanagement.meta.metamodel.IMetaObjectSource;

/**
 * A remote entity whose objects are copied from their source into the database.
 */
public class MaterializedRemoteMetaObjectSource implements IMetaObjectSource {

	private final String sourceType;
	private final String sourceDocumentName;

	public MaterializedRemoteMetaObjectSource(String sourceType, String sourceDocumentName) {
		this.sourceType = sourceType;
		this.sourceDocumentName = sourceDocumentName;
	}

	@Override
	public String getSourceType() {
		return sourceType;
	}

	@Override
	public String getSourceDocumentName() {
		return sourceDocumentName;
	}
}
