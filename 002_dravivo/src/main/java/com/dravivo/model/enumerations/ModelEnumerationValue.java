/*
 * One value of an enumeration: a name, a caption text and an image reference held as a string.
 */
package com.dravivo.model.enumerations;

import com.dravivo.model.texts.ModelText;
import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

public class ModelEnumerationValue extends ModelElementImpl
{
	@ModelProperty(name = "Name")
	private String name;
	@ModelProperty(name = "Caption")
	private ModelText caption;
	/**
	 * Image starts empty, while name and caption stay null until set.
	 */
	@ModelProperty(name = "Image")
	private String image = "";

	public ModelEnumerationValue(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public String getName()
	{
		return name;
	}

	public ModelText getCaption()
	{
		return caption;
	}

	public String getImage()
	{
		return image;
	}
}
