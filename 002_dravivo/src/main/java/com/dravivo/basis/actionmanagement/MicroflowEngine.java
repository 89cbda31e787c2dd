package com.dravivo.basis.actionmanagement;

import com.dravivo.basis.component.LocalComponent;
import com.dravivo.connectionbus.ConnectionBusImpl;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.actionmanagement.CoreAction;
import com.dravivo.model.microflows.ModelMicroflow;
import com.dravivo.model.microflows.ModelMicroflowParameter;
import com.dravivo.modelstorage.ModelElement;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs the microflows of the project model: the actions in order, each through the factory
 * registered for its model class, with the microflow's parameters as variables.
 */
public class MicroflowEngine {
	private final LocalComponent component;

	public MicroflowEngine(LocalComponent component) {
		this.component = component;
	}

	public MicroflowStructure getMicroflowStructure(String name) {
		ModelMicroflow microflow = component.store().getMicroflows().get(name);
		if (microflow == null) {
			throw new CoreRuntimeException("Microflow '" + name + "' does not exist");
		}
		return new MicroflowStructure(microflow);
	}

	/**
	 * Gives the result of the last action, or null for a microflow without actions.
	 */
	public Object execute(IContext context, String name, Map<String, Object> parameters) {
		MicroflowStructure microflow = getMicroflowStructure(name);
		Map<String, Object> variables = new HashMap<>();
		for (ModelMicroflowParameter parameter : microflow.getInputParameters()) {
			if (!parameters.containsKey(parameter.getName())) {
				throw new CoreRuntimeException("Microflow '" + name + "' was called without its parameter '"
					+ parameter.getName() + "'");
			}
			variables.put(parameter.getName(), parameters.get(parameter.getName()));
		}
		Object result = null;
		for (ModelElement action : microflow.getActions()) {
			MicroflowActionFactory factory = component.runtime().getMicroflowActionFactory(action.getClass());
			if (factory == null) {
				throw new CoreRuntimeException("Microflow '" + name + "': no action factory is registered for "
					+ action.getClass().getSimpleName());
			}
			CoreAction<?> coreAction = factory.createAction(context, action, variables);
			result = component.core().runAction(coreAction);
		}
		return result;
	}

	/**
	 * Ends the context's transaction in the database: commits it, or rolls it back.
	 */
	public void endTransaction(IContext context, boolean commit) {
		ConnectionBusImpl connectionBus = component.runtime().getConnectionBus();
		if (connectionBus != null && context.isInTransaction()) {
			if (commit) {
				connectionBus.commitTransaction(context.getTransactionId());
			} else {
				connectionBus.rollbackTransaction(context.getTransactionId());
			}
		}
	}
}
