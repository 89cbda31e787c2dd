package com.dravivo.basis.objectmanagement;

import com.dravivo.basis.component.LocalComponent;
import com.dravivo.basis.objectmanagement.meta.datavalidation.DataValidation;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.UserException;

import java.util.List;
import java.util.function.Supplier;

/**
 * Runs the validation rules of an entity's attribute on a value about to be set.
 */
public class DataValidationUtil {

	private final LocalComponent component;

	public DataValidationUtil(LocalComponent component) {
		this.component = component;
	}

	/**
	 * The rules run in the order of the model; the first that fails is reported as a UserException
	 * carrying the rule's error message key.
	 */
	public void validateObjectMember(IContext context, DravivoObject object, DravivoObjectMember<?> member, Supplier<?> value) {
		List<DataValidation> validations = object.getMetaObject().getDataValidationsByMember(member.getName());
		if (validations == null) {
			return;
		}
		Object newValue = value.get();
		for (DataValidation validation : validations) {
			if (!validation.isValid(context, object, newValue)) {
				throw new UserException(UserException.ExceptionCategory.Custom, "Validation " + validation.getValidationType()
						+ " of member '" + member.getName() + "' of '" + object.getType() + "' failed: " + validation.getErrorMessage());
			}
		}
	}
}
