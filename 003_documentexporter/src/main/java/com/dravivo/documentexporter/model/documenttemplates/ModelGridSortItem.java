/*
 * One sort criterion: an attribute path and a direction. A new item sorts ascending on an empty
 * path until both are set; the direction's toString gives asc or desc.
 */
package com.dravivo.documentexporter.model.documenttemplates;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

public class ModelGridSortItem extends ModelElementImpl
{
	@ModelProperty(name = "AttributePath")
	private String attributePath = "";
	@ModelProperty(name = "SortOrder")
	private ModelSortOrder sortOrder = ModelSortOrder.ASCENDING;

	public ModelGridSortItem(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public String getAttributePath()
	{
		return attributePath;
	}

	public ModelSortOrder getSortOrder()
	{
		return sortOrder;
	}
}
