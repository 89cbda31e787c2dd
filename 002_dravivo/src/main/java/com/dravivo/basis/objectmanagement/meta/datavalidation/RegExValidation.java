/*
 * Checks a primitive's value against a regular expression that must match the whole text, and
 * treats a missing value as valid.
 */
package com.dravivo.basis.objectmanagement.meta.datavalidation;

import com.dravivo.basis.objectmanagement.meta.metamodel.MetaPrimitive;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.meta.IDataValidation;

import java.util.regex.Pattern;

public class RegExValidation extends DataValidation {

	private final String regexExpression;
	
	public RegExValidation(MetaPrimitive metaPrimitive, String errorMessage, String regexExpression) {
		super(metaPrimitive, errorMessage);
			this.regexExpression = regexExpression;
	}
	
	public String getRegexExpression() {
		return regexExpression;
	}

	public IDataValidation.ValidationType getValidationType() {
		return IDataValidation.ValidationType.REGEX;
	}
	
	@Override
	public boolean isValid(IContext context, IDravivoObject targetObject, Object stringValue) {
		// Null passes, so an empty attribute is valid; other values go through String.valueOf, so
		// Integer 42 is tested as "42".
		if (stringValue == null) {
			return true;
		}
		return matchesPattern(String.valueOf(stringValue), getRegexExpression());
	}

	private boolean matchesPattern(String string, String regex) {
		// Pattern.matches compiles the expression on every call and needs the entire string to
		// match, so "a+" accepts "aaa" but not "aab".
		return Pattern.matches(regex, string);
	}
}
