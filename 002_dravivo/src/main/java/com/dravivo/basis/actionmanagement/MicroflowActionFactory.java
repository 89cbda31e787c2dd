package com.dravivo.basis.actionmanagement;

import com.dravivo.core.actionmanagement.CoreAction;
import com.dravivo.modelstorage.ModelElement;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.Map;

/**
 * Makes the runnable action of a microflow action of the model classes it is registered for (see
 * MxRuntime.registerMicroflowActionFactory).
 */
public interface MicroflowActionFactory {

	/**
	 * The action for the model element, run with the context; the variables are the microflow's
	 * parameters by name.
	 */
	CoreAction<?> createAction(IContext context, ModelElement action, Map<String, Object> variables);
}
