/*
 * Carries the UNIQUE validation type for a primitive together with its error message.
 */
package com.dravivo.basis.objectmanagement.meta.datavalidation;

import com.dravivo.basis.objectmanagement.meta.metamodel.MetaPrimitive;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.meta.IDataValidation;

public class UniqueValidation extends DataValidation {

	public UniqueValidation(MetaPrimitive metaPrimitive, String errorMessage) {
		super(metaPrimitive, errorMessage);
	}

	public IDataValidation.ValidationType getValidationType() {
		return IDataValidation.ValidationType.UNIQUE;
	}

	@Override
	public boolean isValid(IContext context, IDravivoObject targetObject, Object stringValue) {
		// Returns true for every input, including null, without reading the context, the target
		// object or the value.
		return true;
	}
}
