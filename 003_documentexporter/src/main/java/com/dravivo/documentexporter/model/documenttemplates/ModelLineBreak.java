/*
 * A widget with no properties of its own, marking a line break.
 */
package com.dravivo.documentexporter.model.documenttemplates;

import com.dravivo.modelstorage.ModelElement;

import java.util.UUID;

public class ModelLineBreak extends ModelWidget
{
	public ModelLineBreak(UUID id, ModelElement container)
	{
		super(id, container);
	}
}
