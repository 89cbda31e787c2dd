/*
 * Model data of a grid: the name of its entity, a selection mode that is SINGLE unless set, and
 * its control bar buttons as one mixed list of model elements, which getButtons(Class) filters by
 * type.
 */
package com.dravivo.webui.model.forms;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * A grid of the objects of an entity, with the buttons of its control bar.
 */
public class ModelGrid extends ModelWidget
{
	@ModelProperty(name = "Entity")
	private String entity;
	@ModelProperty(name = "SelectionMode")
	private ModelGridSelectionMode selectionMode = ModelGridSelectionMode.SINGLE;
	@ModelProperty(name = "Buttons")
	private List<ModelElement> buttons = new ArrayList<>();

	public ModelGrid(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public String getEntity()
	{
		return entity;
	}

	public ModelGridSelectionMode getSelectionMode()
	{
		return selectionMode;
	}

	public List<ModelElement> getButtons()
	{
		return buttons;
	}

	/**
	 * Keeps the buttons that are instances of the type, in their order, cast to it; for example,
	 * with ModelGridActionButton.class a list of an export button and an action button gives just
	 * the action button.
	 */
	public <T> List<T> getButtons(Class<T> type)
	{
		return buttons.stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
	}
}
