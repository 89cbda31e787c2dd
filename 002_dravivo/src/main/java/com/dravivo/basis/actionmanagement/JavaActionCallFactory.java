/*
 * Turns a model Java action call into a CoreAction: the context and the named microflow variables
 * become the Java action's constructor arguments, and that action is built and run only when the
 * returned action executes.
 */
package com.dravivo.basis.actionmanagement;

import com.dravivo.basis.component.LocalComponent;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.actionmanagement.CoreAction;
import com.dravivo.model.microflows.ModelJavaActionCallAction;
import com.dravivo.modelstorage.ModelElement;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The runtime's own microflow action: calls the Java action the model names with the context and
 * the variables the model lists as its arguments.
 */
public class JavaActionCallFactory implements MicroflowActionFactory {
	private final LocalComponent component;

	public JavaActionCallFactory(LocalComponent component) {
		this.component = component;
	}

	/**
	 * The one model element class this factory makes actions for.
	 */
	public static List<Class<?>> classes() {
		return List.of(ModelJavaActionCallAction.class);
	}

	@Override
	public CoreAction<?> createAction(IContext context, ModelElement action, Map<String, Object> variables) {
		ModelJavaActionCallAction call = (ModelJavaActionCallAction) action;
		// The context goes first, then the variables in the order the model lists the arguments.
		List<Object> arguments = new ArrayList<>();
		arguments.add(context);
		for (String argument : call.getArguments()) {
			// A missing variable fails when the action is made, before anything runs; a variable
			// that is present with a null value is passed as null.
			if (!variables.containsKey(argument)) {
				throw new CoreRuntimeException("Java action call of '" + call.getJavaAction() + "': no variable '" + argument + "'");
			}
			arguments.add(variables.get(argument));
		}
		return new CoreAction<Object>(context) {
			@Override
			public Object execute() {
				// The arguments are fixed when the action is made; the Java action is constructed
				// and run through the core only when execute is called.
				return component.core().userActionCall(call.getJavaAction()).withParams(arguments.toArray()).execute(getContext());
			}
		};
	}
}
