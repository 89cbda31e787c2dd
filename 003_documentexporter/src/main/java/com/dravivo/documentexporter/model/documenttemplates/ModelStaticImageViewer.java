/*
 * An image widget that names a model image and gives a display size. The image name starts empty,
 * and width and height default to zero.
 */
package com.dravivo.documentexporter.model.documenttemplates;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * Shows an image of the model, by its qualified name.
 */
public class ModelStaticImageViewer extends ModelWidget
{
	@ModelProperty(name = "Image")
	private String image = "";
	@ModelProperty(name = "Width")
	private int width;
	@ModelProperty(name = "Height")
	private int height;

	public ModelStaticImageViewer(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public String getImage()
	{
		return image;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}
}
