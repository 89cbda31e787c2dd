package com.dravivo.basis.objectmanagement.meta.metamodel;

import com.dravivo.modelstorage.ProjectModelStore;

import scala.Option;

/**
 * The contents of a file document, kept in the file store under the key held by the key attribute.
 * The other attributes are named when the entity declares them.
 */
public class FileStoreBinaryMetaPrimitive extends MetaPrimitive {

	private final String keyAttributeName;
	private final Option<String> sizeAttributeName;
	private final Option<String> hasContentsAttributeName;
	private final Option<String> nameAttributeName;

	public FileStoreBinaryMetaPrimitive(String keyAttributeName, Option<String> sizeAttributeName,
			Option<String> hasContentsAttributeName, Option<String> nameAttributeName, ProjectModelStore projectStore) {
		super(projectStore);
		this.keyAttributeName = keyAttributeName;
		this.sizeAttributeName = sizeAttributeName;
		this.hasContentsAttributeName = hasContentsAttributeName;
		this.nameAttributeName = nameAttributeName;
	}

	public String getKeyAttributeName() {
		return keyAttributeName;
	}

	public Option<String> getSizeAttributeName() {
		return sizeAttributeName;
	}

	public Option<String> getHasContentsAttributeName() {
		return hasContentsAttributeName;
	}

	public Option<String> getNameAttributeName() {
		return nameAttributeName;
	}
}
