package com.dravivo.basis.objectmanagement;

import com.dravivo.basis.objectmanagement.meta.metamodel.MetaAssociation;
import com.dravivo.basis.objectmanagement.meta.metamodel.MetaEnumeration;
import com.dravivo.basis.objectmanagement.meta.metamodel.MetaObject;

import java.util.List;
import java.util.Map;

/**
 * The meta model of a loaded project: enumerations, meta objects, associations and one template
 * object per entity, by qualified name.
 */
public class Scheme {

	private final Map<String, MetaEnumeration> enumerations;
	private final Map<String, MetaObject> metaObjects;
	private final List<MetaAssociation> associations;
	private final List<MetaAssociation> defaultAttributes;
	private final Map<String, List<String>> superNames;
	private final Map<String, List<String>> subNames;
	private final Map<String, DravivoObject> objects;

	public Scheme(Map<String, MetaEnumeration> enumerations, Map<String, MetaObject> metaObjects,
			List<MetaAssociation> associations, List<MetaAssociation> defaultAttributes,
			Map<String, List<String>> superNames, Map<String, List<String>> subNames, Map<String, DravivoObject> objects) {
		this.enumerations = enumerations;
		this.metaObjects = metaObjects;
		this.associations = associations;
		this.defaultAttributes = defaultAttributes;
		this.superNames = superNames;
		this.subNames = subNames;
		this.objects = objects;
	}

	public Map<String, MetaEnumeration> getEnumerations() {
		return enumerations;
	}

	public Map<String, MetaObject> getMetaObjects() {
		return metaObjects;
	}

	/**
	 * The associations of the model.
	 */
	public List<MetaAssociation> getAssociations() {
		return associations;
	}

	/**
	 * The generated owner and changedBy associations.
	 */
	public List<MetaAssociation> getDefaultAttributes() {
		return defaultAttributes;
	}

	/**
	 * Per entity its generalizations, the direct one first.
	 */
	public Map<String, List<String>> getSuperNames() {
		return superNames;
	}

	/**
	 * Per entity all its specializations.
	 */
	public Map<String, List<String>> getSubNames() {
		return subNames;
	}

	/**
	 * The template object of each entity, with its default values.
	 */
	public Map<String, DravivoObject> getObjects() {
		return objects;
	}
}
