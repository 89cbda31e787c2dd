/*
 * An image of a module: a name, raw image bytes and a format string, with a qualified name built
 * as module name, dot, image name.
 */
package com.dravivo.model.images;

import com.dravivo.model.projects.ModelModule;
import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

public class ModelImage extends ModelElementImpl
{
	@ModelProperty(name = "Name")
	private String name;
	@ModelProperty(name = "ImageData")
	private byte[] imageData;
	@ModelProperty(name = "Format")
	private String format;

	public ModelImage(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Returns the held array itself, so changes a caller makes to it show up in the image.
	 */
	public byte[] getImageData()
	{
		return imageData;
	}

	public String getFormat()
	{
		return format;
	}

	public String getQualifiedName()
	{
		return getModule().getName() + "." + name;
	}

	public ModelModule getModule()
	{
		return (ModelModule) getContainer();
	}
}
