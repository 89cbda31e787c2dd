/*
 * A widget with no properties of its own, marking a page break.
 */
package com.dravivo.documentexporter.model.documenttemplates;

import com.dravivo.modelstorage.ModelElement;

import java.util.UUID;

public class ModelPageBreak extends ModelWidget
{
	public ModelPageBreak(UUID id, ModelElement container)
	{
		super(id, container);
	}
}
