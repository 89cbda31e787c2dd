/*
 * Wraps a grid to answer two questions about it: whether its selection mode allows selecting many
 * rows, and whether a microflow called by one of its action buttons takes a list of the grid's
 * objects.
 */
package com.dravivo.webui.modelextensions;

import com.dravivo.model.microflows.ModelMicroflow;
import com.dravivo.model.microflows.ModelMicroflowParameter;
import com.dravivo.webui.model.forms.ModelGrid;
import com.dravivo.webui.model.forms.ModelGridActionButton;
import com.dravivo.webui.model.forms.ModelGridSelectionMode;

public class ModelGridExtensions {

	public static class ModelGridExtension {
		private final ModelGrid grid;

		public ModelGridExtension(ModelGrid grid) {
			this.grid = grid;
		}

		public boolean isMultiSelect() {
			return grid.getSelectionMode() == ModelGridSelectionMode.MULTI
				|| grid.getSelectionMode() == ModelGridSelectionMode.SIMPLEMULTI;
		}

		/**
		 * True when a button of the grid calls the microflow and the microflow takes a list of
		 * the grid's objects.
		 */
		public boolean doesExpectListArgument(String microflowName) {
			for (ModelGridActionButton button : grid.getButtons(ModelGridActionButton.class)) {
				ModelMicroflow microflow = button.getMicroflow();
				if (microflow != null && microflow.getQualifiedName().equals(microflowName)) {
					for (ModelMicroflowParameter parameter : microflow.getParameters()) {
						// A list parameter's type is the entity in brackets; for grid entity
						// Shop.Order the type must equal "[Shop.Order]", so a single object or a
						// list of another entity does not match.
						if (("[" + grid.getEntity() + "]").equals(parameter.getType())) {
							return true;
						}
					}
				}
			}
			return false;
		}
	}
}
