/*
 * Abstract base for entity sources, holding a source type string, a source document name and a
 * countable flag inherited by the remote source classes.
 */
package com.dravivo.model.domainmodels;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

public abstract class ModelEntitySource extends ModelElementImpl
{
	@ModelProperty(name = "SourceType")
	private String sourceType;
	@ModelProperty(name = "SourceDocumentName")
	private String sourceDocumentName;
	/**
	 * Defaults to true, so a source counts as countable unless set false.
	 */
	@ModelProperty(name = "Countable")
	private boolean countable = true;

	public ModelEntitySource(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public String getSourceType()
	{
		return sourceType;
	}

	public String getSourceDocumentName()
	{
		return sourceDocumentName;
	}

	public boolean isCountable()
	{
		return countable;
	}
}
