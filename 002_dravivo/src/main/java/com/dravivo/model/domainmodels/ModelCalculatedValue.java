/*
 * Attribute value computed by the microflow named here; the name is a plain string that starts
 * empty and is not resolved in this class.
 */
package com.dravivo.model.domainmodels;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

public class ModelCalculatedValue extends ModelValueType
{
	@ModelProperty(name = "Microflow")
	private String microflow = "";

	public ModelCalculatedValue(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public String getMicroflow()
	{
		return microflow;
	}
}
