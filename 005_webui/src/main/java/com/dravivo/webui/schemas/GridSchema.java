package com.dravivo.webui.schemas;

import com.dravivo.basis.component.InternalCore;
import com.dravivo.basis.connectionbus.requests.RetrievalSchema;
import com.dravivo.util.paths.AttributePath;
import com.dravivo.webui.model.forms.ModelColumnGrid;
import com.dravivo.webui.model.forms.ModelGridColumn;

/**
 * What a column grid retrieves: its entity's rows with the associated objects its columns reach.
 */
public class GridSchema {
	private final InternalCore core;
	private final ModelColumnGrid grid;

	public GridSchema(InternalCore core, ModelColumnGrid grid) {
		this.core = core;
		this.grid = grid;
	}

	/**
	 * A new schema each time, as each retrieval sets its own page on it.
	 */
	public RetrievalSchema createRetrievalSchema() {
		int depth = 0;
		for (ModelGridColumn column : grid.getColumns()) {
			depth = Math.max(depth, path(column).getMetaObjectPath().getSteps().size());
		}
		RetrievalSchema schema = core.createRetrievalSchema();
		schema.setAssociationDepth(depth);
		return schema;
	}

	/**
	 * True when a column shows a calculated attribute, which a raw data row does not hold.
	 */
	public boolean hasVirtualAttributes() {
		for (ModelGridColumn column : grid.getColumns()) {
			if (path(column).getMetaPrimitive(core).isVirtual()) {
				return true;
			}
		}
		return false;
	}

	private AttributePath path(ModelGridColumn column) {
		return new AttributePath(grid.getEntity() + "/" + column.getAttributePath());
	}
}
