package com.dravivo.basis.objectmanagement.meta.datavalidation;

import com.dravivo.basis.objectmanagement.meta.metamodel.MetaPrimitive;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

/**
 * The value a rule compares with: a fixed value of the model or another attribute of the object.
 */
public abstract class ValidationValue {

	/**
	 * The value in the type of the validated attribute.
	 */
	public abstract Object getValue(IContext context, IDravivoObject targetObject, MetaPrimitive validated);
}
