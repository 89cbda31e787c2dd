/*
 * Data set source defined by a query string, which starts empty, so a fresh source returns an
 * empty string rather than null.
 */
package com.dravivo.model.datasets;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

public class ModelOqlDataSetSource extends ModelDataSetSource
{
	@ModelProperty(name = "Query")
	private String query = "";

	public ModelOqlDataSetSource(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public String getQuery()
	{
		return query;
	}
}
