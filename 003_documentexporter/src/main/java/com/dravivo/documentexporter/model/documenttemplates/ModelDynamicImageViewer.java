package com.dravivo.documentexporter.model.documenttemplates;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * Shows the image object at the entity path from the context object, else the default image of the model.
 */
public class ModelDynamicImageViewer extends ModelWidget
{
	@ModelProperty(name = "EntityPath")
	private String entityPath = "";
	@ModelProperty(name = "DefaultImage")
	private String defaultImage = "";
	@ModelProperty(name = "UseThumbnail")
	private boolean useThumbnail;
	@ModelProperty(name = "Width")
	private int width;
	@ModelProperty(name = "Height")
	private int height;

	public ModelDynamicImageViewer(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public String getEntityPath()
	{
		return entityPath;
	}

	public String getDefaultImage()
	{
		return defaultImage;
	}

	public boolean getUseThumbnail()
	{
		return useThumbnail;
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
