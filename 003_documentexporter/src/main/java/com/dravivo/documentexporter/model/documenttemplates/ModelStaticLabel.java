/*
 * A label widget with a fixed caption and its own style child, which each label creates with a
 * random id. The caption starts null until it is set.
 */
package com.dravivo.documentexporter.model.documenttemplates;

import com.dravivo.model.texts.ModelText;
import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

public class ModelStaticLabel extends ModelWidget
{
	@ModelProperty(name = "Caption")
	private ModelText caption;
	@ModelProperty(name = "Style")
	private ModelStyle style = new ModelStyle(UUID.randomUUID(), this);

	public ModelStaticLabel(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public ModelText getCaption()
	{
		return caption;
	}

	public ModelStyle getStyle()
	{
		return style;
	}
}
