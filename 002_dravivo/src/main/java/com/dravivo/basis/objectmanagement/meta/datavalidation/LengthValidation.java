/*
 * Rule capping an attribute value's length at maxLength characters, the limit itself allowed.
 */
package com.dravivo.basis.objectmanagement.meta.datavalidation;

import com.dravivo.basis.objectmanagement.meta.metamodel.MetaPrimitive;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.meta.IDataValidation;

public class LengthValidation extends DataValidation {

	private final int maxLength;

	public LengthValidation(MetaPrimitive metaPrimitive, String errorMessage, int maxLength) {
		super(metaPrimitive, errorMessage);
		this.maxLength = maxLength;
	}

	public IDataValidation.ValidationType getValidationType() {
		return IDataValidation.ValidationType.LENGTH;
	}

	@Override
	public boolean isValid(IContext context, IDravivoObject targetObject, Object value) {
		// null passes. Other values are measured by their String.valueOf text, so with maxLength
		// 3, "abc" passes while "abcd" and the number 1234 fail.
		return value == null || String.valueOf(value).length() <= maxLength;
	}
}
