package com.dravivo.model.texts;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;

import java.util.UUID;

/**
 * A translatable text; its id is the key of its translations.
 */
public class ModelText extends ModelElementImpl
{
	public ModelText(UUID id, ModelElement container)
	{
		super(id, container);
	}
}
