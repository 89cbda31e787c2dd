/*
 * A label widget bound to an attribute path, with a flag for rendering as XHTML. Each label
 * creates its own formatting and style children, each with a random id.
 */
package com.dravivo.documentexporter.model.documenttemplates;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;
import com.dravivo.webui.model.forms.ModelFormattingInfo;

import java.util.UUID;

/**
 * Shows an attribute of the context object or of an object on a path from it.
 */
public class ModelDynamicLabel extends ModelWidget
{
	/**
	 * Starts empty, not null.
	 */
	@ModelProperty(name = "AttributePath")
	private String attributePath = "";
	@ModelProperty(name = "FormattingInfo")
	private ModelFormattingInfo formattingInfo = new ModelFormattingInfo(UUID.randomUUID(), this);
	/**
	 * Defaults to false.
	 */
	@ModelProperty(name = "RenderXHTML")
	private boolean renderXHTML;
	@ModelProperty(name = "Style")
	private ModelStyle style = new ModelStyle(UUID.randomUUID(), this);

	public ModelDynamicLabel(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public String getAttributePath()
	{
		return attributePath;
	}

	public ModelFormattingInfo getFormattingInfo()
	{
		return formattingInfo;
	}

	public boolean getRenderXHTML()
	{
		return renderXHTML;
	}

	public ModelStyle getStyle()
	{
		return style;
	}
}
