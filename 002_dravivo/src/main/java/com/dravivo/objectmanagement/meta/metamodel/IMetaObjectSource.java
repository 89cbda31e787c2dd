package com.dravivo.objectmanagement.meta.metamodel;

/**
 * Where the objects of a remote entity come from: the kind of source and the document that
 * describes it.
 */
public interface IMetaObjectSource {
	String getSourceType();

	String getSourceDocumentName();
}
