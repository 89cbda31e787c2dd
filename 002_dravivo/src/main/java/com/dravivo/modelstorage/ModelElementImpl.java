package com.dravivo.modelstorage;

import java.util.UUID;

/**
 * Base of the model classes; their properties are fields annotated with {@link ModelProperty}.
 */
public class ModelElementImpl implements ModelElement
{
	private final UUID id;
	private final ModelElement container;

	public ModelElementImpl(UUID id, ModelElement container)
	{
		this.id = id;
		this.container = container;
	}

	@Override
	public UUID getId()
	{
		return id;
	}

	@Override
	public ModelElement getContainer()
	{
		return container;
	}
}
