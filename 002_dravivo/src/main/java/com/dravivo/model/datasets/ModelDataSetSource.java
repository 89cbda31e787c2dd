/*
 * Abstract base for where a data set's rows come from; it adds no state beyond the element id and
 * container.
 */
package com.dravivo.model.datasets;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;

import java.util.UUID;

public abstract class ModelDataSetSource extends ModelElementImpl
{

	public ModelDataSetSource(UUID id, ModelElement container)
	{
		super(id, container);
	}
}
