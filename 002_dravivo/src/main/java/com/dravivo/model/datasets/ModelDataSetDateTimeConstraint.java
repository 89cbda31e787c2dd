/*
 * Date-time constraint of a data set parameter, given by an interval length and a modifier read
 * from the model; until the model sets them, they are DAY and THIS.
 */
package com.dravivo.model.datasets;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

public class ModelDataSetDateTimeConstraint extends ModelDataSetParameterConstraint
{
	@ModelProperty(name = "Length")
	private ModelDateTimeIntervalLength length = ModelDateTimeIntervalLength.DAY;
	@ModelProperty(name = "Modifier")
	private ModelDateTimeIntervalModifier modifier = ModelDateTimeIntervalModifier.THIS;

	public ModelDataSetDateTimeConstraint(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public ModelDateTimeIntervalLength getLength()
	{
		return length;
	}

	public ModelDateTimeIntervalModifier getModifier()
	{
		return modifier;
	}
}
