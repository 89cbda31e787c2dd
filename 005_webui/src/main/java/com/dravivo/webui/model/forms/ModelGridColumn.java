package com.dravivo.webui.model.forms;

import com.dravivo.model.texts.ModelText;
import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * AttributePath is an attribute of the grid's entity or a path over associations to one (Module.Assoc/Module.Entity/Attribute); ColumnKind is the data type of its values (\"Decimal\", \"DateTime\", ...).
 */
public class ModelGridColumn extends ModelElementImpl
{
	@ModelProperty(name = "AttributePath")
	private String attributePath;
	@ModelProperty(name = "Caption")
	private ModelText caption;
	@ModelProperty(name = "ColumnKind")
	private String columnKind = "String";
	@ModelProperty(name = "FormattingInfo")
	private ModelFormattingInfo formattingInfo = new ModelFormattingInfo(null, this);

	public ModelGridColumn(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public String getAttributePath()
	{
		return attributePath;
	}

	public ModelText getCaption()
	{
		return caption;
	}

	public String getColumnKindString()
	{
		return columnKind;
	}

	public ModelFormattingInfo getFormattingInfo()
	{
		return formattingInfo;
	}
}
