package com.dravivo.basis.actionmanagement;

import com.dravivo.model.microflows.ModelMicroflow;
import com.dravivo.model.microflows.ModelMicroflowParameter;
import com.dravivo.modelstorage.ModelElement;

import java.util.List;

/**
 * A microflow as the engine runs it: its input parameters and its actions, in order.
 */
public class MicroflowStructure {
	private final ModelMicroflow microflow;

	public MicroflowStructure(ModelMicroflow microflow) {
		this.microflow = microflow;
	}

	public String getName() {
		return microflow.getQualifiedName();
	}

	public List<ModelMicroflowParameter> getInputParameters() {
		return microflow.getParameters();
	}

	public List<ModelElement> getActions() {
		return microflow.getActions();
	}
}
