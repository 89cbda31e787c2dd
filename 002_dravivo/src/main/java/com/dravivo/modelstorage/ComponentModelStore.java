/*
 * Indexes the documents of a list of modules by qualified name, one map per kind, all built once
 * in the constructor from each module's typed lists. The maps keep insertion order, so iteration
 * follows module order and then each module's own order. Entries held only in a module's generic
 * Documents list are not indexed.
 */
package com.dravivo.modelstorage;

import com.dravivo.model.domainmodels.ModelAssociation;
import com.dravivo.model.domainmodels.ModelEntity;
import com.dravivo.model.enumerations.ModelEnumeration;
import com.dravivo.model.images.ModelImage;
import com.dravivo.model.microflows.ModelMicroflow;
import com.dravivo.model.projects.ModelModule;
import com.dravivo.model.regularexpressions.ModelRegularExpression;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The documents of all modules of a loaded model, each kind by qualified name.
 */
public class ComponentModelStore
{
	private final List<ModelModule> modules;
	private final Map<String, ModelEntity> entities = new LinkedHashMap<>();
	private final Map<String, ModelAssociation> associations = new LinkedHashMap<>();
	private final Map<String, ModelEnumeration> enumerations = new LinkedHashMap<>();
	private final Map<String, ModelRegularExpression> regexs = new LinkedHashMap<>();
	private final Map<String, ModelImage> images = new LinkedHashMap<>();
	/**
	 * Microflows by qualified name, such as "Shop.CheckOut".
	 */
	private final Map<String, ModelMicroflow> microflows = new LinkedHashMap<>();

	public ComponentModelStore(List<ModelModule> modules)
	{
		this.modules = modules;
		// A later element with the same qualified name replaces the earlier one under that key.
		for (ModelModule module : modules) {
			module.getEntities().forEach(e -> entities.put(e.getQualifiedName(), e));
			module.getAssociations().forEach(a -> associations.put(a.getQualifiedName(), a));
			module.getEnumerations().forEach(e -> enumerations.put(e.getQualifiedName(), e));
			module.getRegularExpressions().forEach(r -> regexs.put(r.getQualifiedName(), r));
			module.getImages().forEach(i -> images.put(i.getQualifiedName(), i));
			module.getMicroflows().forEach(m -> microflows.put(m.getQualifiedName(), m));
		}
	}

	/**
	 * Returns the list passed to the constructor itself; the maps below are likewise returned as
	 * held, so changes made to them show in this store.
	 */
	public List<ModelModule> getModules()
	{
		return modules;
	}

	public Map<String, ModelEntity> getModelEntities()
	{
		return entities;
	}

	public Map<String, ModelAssociation> getModelerAssociations()
	{
		return associations;
	}

	public Map<String, ModelEnumeration> getEnumerations()
	{
		return enumerations;
	}

	public Map<String, ModelRegularExpression> getRegexs()
	{
		return regexs;
	}

	public Map<String, ModelImage> getImages()
	{
		return images;
	}

	public Map<String, ModelMicroflow> getMicroflows()
	{
		return microflows;
	}
}
