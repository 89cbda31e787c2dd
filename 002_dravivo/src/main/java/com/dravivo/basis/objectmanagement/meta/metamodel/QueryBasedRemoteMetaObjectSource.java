package com.dravivo.basis.objectmanagement.meta.metamodel;

import com.dravivo.objectmanagement.meta.metamodel.IMetaObjectSource;

/**
 * A remote entity whose objects are queried from their source on every retrieve.
 */
public class QueryBasedRemoteMetaObjectSource implements IMetaObjectSource {

	private final String sourceType;
	private final String sourceDocumentName;

	public QueryBasedRemoteMetaObjectSource(String sourceType, String sourceDocumentName) {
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
