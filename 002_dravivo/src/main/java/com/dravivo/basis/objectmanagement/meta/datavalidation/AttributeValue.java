package com.dravivo.basis.objectmanagement.meta.datavalidation;

import com.dravivo.basis.objectmanagement.meta.metamodel.MetaPrimitive;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import org.apache.commons.lang3.StringUtils;

public class AttributeValue extends ValidationValue {

	private final String attributeName;

	/**
	 * The attribute as the model names it ("Module.Entity.Attribute") or by its own name.
	 */
	public AttributeValue(String attribute) {
		this.attributeName = attribute.contains(".") ? StringUtils.substringAfterLast(attribute, ".") : attribute;
	}

	/**
	 * The other attribute's current value, read whatever the session may read.
	 */
	@Override
	public Object getValue(IContext context, IDravivoObject targetObject, MetaPrimitive validated) {
		return targetObject.getValue(context.createSudoClone(), attributeName);
	}
}
