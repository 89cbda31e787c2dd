/*
 * Project-wide settings: the default language, "en_US" unless the file sets DefaultLanguage, and
 * the nested model settings.
 */
package com.dravivo.model.projects;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

public class ModelProjectSettings extends ModelElementImpl
{
	@ModelProperty(name = "DefaultLanguage")
	private String defaultLanguage = "en_US";
	/**
	 * Built with a null id so that a file without ModelSettings still has defaults; the file's
	 * object replaces it when present.
	 */
	@ModelProperty(name = "ModelSettings")
	private ModelSettings modelSettings = new ModelSettings(null, this);

	public ModelProjectSettings(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public String getDefaultLanguage()
	{
		return defaultLanguage;
	}

	public ModelSettings getModelSettings()
	{
		return modelSettings;
	}
}
