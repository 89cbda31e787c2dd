package com.dravivo.webui.actions;

import com.dravivo.basis.component.InternalCore;
import com.dravivo.model.microflows.ModelMicroflowParameter;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.webui.requesthandling.ClientContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import scala.collection.immutable.ListMap$;
import scala.jdk.javaapi.CollectionConverters;

/**
 * Gives the arguments of a client request, which come without names, to the microflow's input
 * parameters by their type.
 */
public class LegacyParamsUtil {

	/**
	 * Each parameter, in order, takes the first argument not taken yet that fits its type: an
	 * object of its entity (or a specialization) for "Module.Entity", a list for "[Module.Entity]";
	 * a parameter that no argument fits is left out.
	 */
	public static scala.collection.immutable.Map<String, Object> guessMicroflowParams(InternalCore core, ClientContext context,
			scala.collection.immutable.List<?> expectedInputs, scala.collection.immutable.List<Object> args) {
		List<Object> arguments = new ArrayList<>(CollectionConverters.asJava(args));
		Map<String, Object> params = new LinkedHashMap<>();
		for (Object input : CollectionConverters.asJava(expectedInputs)) {
			ModelMicroflowParameter parameter = (ModelMicroflowParameter) input;
			for (int i = 0; i < arguments.size(); i++) {
				if (fits(core, parameter.getType(), arguments.get(i))) {
					params.put(parameter.getName(), arguments.remove(i));
					break;
				}
			}
		}
		return ListMap$.MODULE$.from(CollectionConverters.asScala(params));
	}

	private static boolean fits(InternalCore core, String type, Object argument) {
		if (argument instanceof List) {
			return type.startsWith("[");
		}
		if (!(argument instanceof IDravivoObject) || type.startsWith("[")) {
			return false;
		}
		String objectType = ((IDravivoObject) argument).getType();
		return type.equals(objectType) || core.isSubClassOf(type, objectType);
	}
}
