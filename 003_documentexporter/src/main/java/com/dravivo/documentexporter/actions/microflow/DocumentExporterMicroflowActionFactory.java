/*
 * Turns a generate-document model element into a CoreAction in two phases. createAction resolves
 * every argument and the file document from the microflow variables at once, so a missing variable
 * fails before any action exists. The returned action's execute only hands these captured values
 * to the DocumentGenerator singleton. Each argument maps a template input name to a variable name,
 * and each resolved value is normalized to a list of objects.
 */
package com.dravivo.documentexporter.actions.microflow;

import com.dravivo.basis.actionmanagement.MicroflowActionFactory;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.actionmanagement.CoreAction;
import com.dravivo.core.internal.ICore;
import com.dravivo.documentexporter.DocumentGenerator;
import com.dravivo.documentexporter.model.microflows.ModelGenerateDocumentAction;
import com.dravivo.modelstorage.ModelElement;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Makes the action of a generate-document microflow action: it exports the template through the
 * DocumentGenerator in the language of the context's user and gives the file document back.
 */
public class DocumentExporterMicroflowActionFactory implements MicroflowActionFactory {

	/**
	 * Lists the model element classes this factory builds actions for.
	 */
	public static List<Class<?>> classes() {
		return List.of(ModelGenerateDocumentAction.class);
	}

	@Override
	public CoreAction<?> createAction(IContext context, ModelElement action, Map<String, Object> variables) {
		// The element is cast without a check, so any other element type throws a
		// ClassCastException here.
		ModelGenerateDocumentAction generate = (ModelGenerateDocumentAction) action;
		Map<String, List<IDravivoObject>> inputs = new HashMap<>();
		for (Map.Entry<String, String> argument : generate.getArguments().entrySet()) {
			// For example, the entry Order -> CurrentOrder puts the value of variable CurrentOrder
			// under key Order, wrapped in a one-element list if it is a single object.
			inputs.put(argument.getKey(), objects(variable(generate, argument.getValue(), variables)));
		}
		IDravivoObject fileDocument = (IDravivoObject) variable(generate, generate.getFileDocument(), variables);
		return new CoreAction<IDravivoObject>(context) {
			@Override
			public IDravivoObject execute() throws Exception {
				DocumentGenerator generator = DocumentGenerator.getInstance();
				// The core, and so the language, is looked up only when execute runs, and the
				// action's own context is used for the language.
				ICore core = generator.getRuntime().getMainComponent().core();
				return generator.exportToIDravivoObject(getContext(), generate.getDocumentTemplate(), generate.getDocumentType(),
					inputs, fileDocument, core.getLanguage(getContext()), generate.getMarginTopInInch(),
					generate.getMarginBottomInInch(), generate.getMarginLeftInInch(), generate.getMarginRightInInch());
			}
		};
	}

	private static Object variable(ModelGenerateDocumentAction generate, String name, Map<String, Object> variables) {
		// The check uses containsKey, not null, so a variable that exists but holds null is
		// accepted. It becomes an empty input list, or a null file document.
		if (!variables.containsKey(name)) {
			throw new CoreRuntimeException("Generating document '" + generate.getDocumentTemplate() + "': no variable '" + name + "'");
		}
		return variables.get(name);
	}

	@SuppressWarnings("unchecked")
	private static List<IDravivoObject> objects(Object value) {
		if (value instanceof List) {
			return (List<IDravivoObject>) value;
		}
		// A List value passes through with an unchecked cast of its elements. Null becomes an
		// empty list, and a single object becomes an immutable one-element list.
		return value == null ? List.of() : List.of((IDravivoObject) value);
	}
}
