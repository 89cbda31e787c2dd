/*
 * Rule that an attribute has a value. Among strings only the exact "" fails, so "  " passes, and
 * false or 0 pass as well.
 */
package com.dravivo.basis.objectmanagement.meta.datavalidation;

import com.dravivo.basis.objectmanagement.meta.metamodel.MetaPrimitive;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.meta.IDataValidation;

public class RequiredValidation extends DataValidation {

	public RequiredValidation(MetaPrimitive metaPrimitive, String errorMessage) {
		super(metaPrimitive, errorMessage);
	}

	public IDataValidation.ValidationType getValidationType() {
		return IDataValidation.ValidationType.REQUIRED;
	}

	/**
	 * An empty string counts as no value, as it does for a member's value state.
	 */
	@Override
	public boolean isValid(IContext context, IDravivoObject targetObject, Object value) {
		return value != null && !"".equals(value);
	}
}
