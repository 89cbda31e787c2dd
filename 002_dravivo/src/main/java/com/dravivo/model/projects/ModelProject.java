package com.dravivo.model.projects;

import com.dravivo.model.security.ModelProjectSecurity;
import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;
import com.dravivo.modelstorage.ModelProperty;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The root of a project model file. SystemTexts maps the keys of the runtime's own texts, such as
 * "mxui.common.true", to the keys of their translations.
 */
public class ModelProject extends ModelElementImpl
{
	@ModelProperty(name = "Modules")
	private List<ModelModule> modules = new ArrayList<>();
	@ModelProperty(name = "Security")
	private ModelProjectSecurity security = new ModelProjectSecurity(null, this);
	@ModelProperty(name = "Settings")
	private ModelProjectSettings settings = new ModelProjectSettings(null, this);
	@ModelProperty(name = "SystemTexts")
	private Map<String, String> systemTexts = new LinkedHashMap<>();

	public ModelProject(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public List<ModelModule> getModules()
	{
		return modules;
	}

	public ModelProjectSecurity getSecurity()
	{
		return security;
	}

	public ModelProjectSettings getSettings()
	{
		return settings;
	}

	public Map<String, String> getSystemTexts()
	{
		return systemTexts;
	}
}
