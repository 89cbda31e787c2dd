/*
 * Holds one module: its name and its documents sorted into one list per kind. ModelReader fills
 * each list from the matching property and makes this module the container of every entry. The
 * typed getters return the lists themselves, while getDocuments(Class) gathers the entries of one
 * class across all seven lists.
 */
package com.dravivo.model.projects;

import com.dravivo.model.domainmodels.ModelAssociation;
import com.dravivo.model.domainmodels.ModelEntity;
import com.dravivo.model.enumerations.ModelEnumeration;
import com.dravivo.model.images.ModelImage;
import com.dravivo.model.microflows.ModelMicroflow;
import com.dravivo.model.regularexpressions.ModelRegularExpression;
import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;
import com.dravivo.modelstorage.ModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Documents holds the module's other documents (document templates, data sets, ...), each with its $type.
 */
public class ModelModule extends ModelElementImpl
{
	@ModelProperty(name = "Name")
	private String name;
	@ModelProperty(name = "Entities")
	private List<ModelEntity> entities = new ArrayList<>();
	@ModelProperty(name = "Associations")
	private List<ModelAssociation> associations = new ArrayList<>();
	@ModelProperty(name = "Enumerations")
	private List<ModelEnumeration> enumerations = new ArrayList<>();
	@ModelProperty(name = "RegularExpressions")
	private List<ModelRegularExpression> regularExpressions = new ArrayList<>();
	@ModelProperty(name = "Images")
	private List<ModelImage> images = new ArrayList<>();
	@ModelProperty(name = "Microflows")
	private List<ModelMicroflow> microflows = new ArrayList<>();
	/**
	 * Each entry needs a $type in the file, since ModelReader will not instantiate the
	 * ModelElement interface.
	 */
	@ModelProperty(name = "Documents")
	private List<ModelElement> documents = new ArrayList<>();

	public ModelModule(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public String getName()
	{
		return name;
	}

	public List<ModelEntity> getEntities()
	{
		return entities;
	}

	public List<ModelAssociation> getAssociations()
	{
		return associations;
	}

	public List<ModelEnumeration> getEnumerations()
	{
		return enumerations;
	}

	public List<ModelRegularExpression> getRegularExpressions()
	{
		return regularExpressions;
	}

	public List<ModelImage> getImages()
	{
		return images;
	}

	public List<ModelMicroflow> getMicroflows()
	{
		return microflows;
	}

	public List<ModelElement> getDocuments()
	{
		return documents;
	}

	/**
	 * The module's documents of every kind that are instances of the given class.
	 */
	public <T> List<T> getDocuments(Class<T> type)
	{
		// The lists are walked in this fixed order, so entities come first and the generic
		// Documents list comes last. A microflow kept in Documents is returned along with those in
		// Microflows, ModelElement.class returns everything, and a class that nothing matches
		// gives an empty list.
		return Stream.of(entities, associations, enumerations, regularExpressions, images, microflows, documents)
			.flatMap(List::stream)
			.filter(type::isInstance)
			.map(type::cast)
			.collect(Collectors.toList());
	}
}
