/*
 * One table row: an ordered list of cells, plus condition settings that each row creates with a
 * random id and the row as container.
 */
package com.dravivo.documentexporter.model.documenttemplates;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;
import com.dravivo.modelstorage.ModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ModelTableRow extends ModelElementImpl
{
	/**
	 * The getter returns this live list, so callers that edit it change the row.
	 */
	@ModelProperty(name = "Cells")
	private List<ModelTableCell> cells = new ArrayList<>();
	@ModelProperty(name = "ConditionSettings")
	private ModelConditionSettings conditionSettings = new ModelConditionSettings(UUID.randomUUID(), this);

	public ModelTableRow(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public List<ModelTableCell> getCells()
	{
		return cells;
	}

	public ModelConditionSettings getConditionSettings()
	{
		return conditionSettings;
	}
}
