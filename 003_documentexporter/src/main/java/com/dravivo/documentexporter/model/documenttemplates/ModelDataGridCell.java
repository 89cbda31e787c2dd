/*
 * Holds the style of one data-grid cell. Each new cell creates its own style child, with a random
 * id and the cell as its container.
 */
package com.dravivo.documentexporter.model.documenttemplates;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

public class ModelDataGridCell extends ModelElementImpl
{
	@ModelProperty(name = "Style")
	private ModelStyle style = new ModelStyle(UUID.randomUUID(), this);

	public ModelDataGridCell(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public ModelStyle getStyle()
	{
		return style;
	}
}
