/*
 * Holds the sort items of a template grid in list order. The list starts empty, and the getter
 * returns the live list, so adding to it changes the bar itself.
 */
package com.dravivo.documentexporter.model.documenttemplates;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;
import com.dravivo.modelstorage.ModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ModelGridSortBar extends ModelElementImpl
{
	@ModelProperty(name = "SortItems")
	private List<ModelGridSortItem> sortItems = new ArrayList<>();

	public ModelGridSortBar(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public List<ModelGridSortItem> getSortItems()
	{
		return sortItems;
	}
}
