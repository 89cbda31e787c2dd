/*
 * Resolves the objects that template widgets show during one export, each lookup starting from a
 * context object given by its ID. A widget whose name appears in the input parameters takes its
 * objects straight from there. Otherwise the data comes from a single-parameter microflow called
 * with the context object, or from walking association paths, or from an XPath query. Retrieved
 * objects are memoised in one identity map, seeded with every input object, so repeated path walks
 * reuse instances instead of retrieving them again. CoreExceptions are rethrown as
 * DravivoRuntimeException by the public lookups, except the image and label lookups, which declare
 * them.
 */
package com.dravivo.documentexporter.dataretrieval;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.dravivo.basis.component.LocalComponent;
import com.dravivo.core.CoreException;
import com.dravivo.core.internal.ICore;
import com.dravivo.core.objectmanagement.member.DravivoObjectReference;
import com.dravivo.core.objectmanagement.member.DravivoObjectReferenceSet;
import com.dravivo.documentexporter.model.documenttemplates.ModelDataGrid;
import com.dravivo.documentexporter.model.documenttemplates.ModelDataView;
import com.dravivo.documentexporter.model.documenttemplates.ModelDynamicImageViewer;
import com.dravivo.documentexporter.model.documenttemplates.ModelDynamicLabel;
import com.dravivo.documentexporter.model.documenttemplates.ModelGridSortBar;
import com.dravivo.documentexporter.model.documenttemplates.ModelGridSortItem;
import com.dravivo.documentexporter.model.documenttemplates.ModelTemplateGrid;
import com.dravivo.documentexporter.model.documenttemplates.ModelWidget;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDataType;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;
import com.dravivo.util.paths.AttributePath;
import com.dravivo.util.paths.MetaObjectPath;
import com.dravivo.util.paths.MetaObjectPathStep;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DocumentDataCache {
	private final ICore core;
	private final IContext context;
	/**
	 * Input objects keyed by widget name. A key that is present overrides every other data source
	 * for that widget, even when its list is null or empty.
	 */
	private final Map<String, List<IDravivoObject>> inputParameters;
	/**
	 * Cache shared by all lookups. It is filled by the constructor, by getObject and by
	 * getReferredObjects, and is never cleared during the cache's life.
	 */
	private final Map<IDravivoIdentifier, IDravivoObject> objectsById;

	public DocumentDataCache(LocalComponent runtime, IContext context,
		Map<String, List<IDravivoObject>> inputParameters) {
		this.core = runtime.core();
		this.context = context;
		this.inputParameters = inputParameters;
		objectsById = new HashMap<IDravivoIdentifier, IDravivoObject>();
		// Seeding with the inputs lets path walks that reach an input object return that same
		// instance. If the same ID appears in two lists, the later one wins.
		for (List<IDravivoObject> l : inputParameters.values()) {
			for (IDravivoObject o : l) {
				objectsById.put(o.getId(), o);
			}
		}
	}

	public IDravivoObject getDataviewObject(Long contextObjectId, ModelDataView dataView) {
		if (inputParameters.containsKey(dataView.getName())) {
			List<IDravivoObject> os = inputParameters.get(dataView.getName());
			// A null or empty list gives no object, and more than one is an error, because a data
			// view shows exactly one object.
			if (os == null || os.size() == 0) {
				return null;
			} else if (os.size() > 1) {
				throw new DravivoRuntimeException("Expected one object for dataview " + dataView.getName());
			} else {
				return os.get(0);
			}
		}

		// Without a context object there is nothing to retrieve from, so nested data views stay
		// empty.
		IDravivoObject contextObject = getContextObject(contextObjectId);
		if (contextObject == null) {
			return null;
		}

		try {
			String microflow;
			IDravivoObject obj = null;
			microflow = dataView.getMicroflow();
			// A non-empty microflow takes priority over the entity path, and its result is
			// returned as the data view object.
			if (!microflow.isEmpty()) {
				obj = executeMicroflow(microflow, contextObject);
			} else {
				MetaObjectPath path = new MetaObjectPath(dataView.getEntityPath());
				// A path that is not a reference path cannot be followed from the context object,
				// so there is no data source.
				if (!path.isReferencePath()) {
					throw new DravivoRuntimeException(
						"No datasource found for retrieving data for nested dataview " + dataView.getName());
				}

				List<IDravivoObject> dataViewObjects = core.retrieveByPath(context, contextObject,
					path.getAssociationPath());
				// Zero results leave obj null, and more than one is an error.
				if (dataViewObjects.size() == 1) {
					obj = dataViewObjects.get(0);
				} else if (dataViewObjects.size() > 1) {
					throw new DravivoRuntimeException("Expected 1 object but retrieved " + dataViewObjects.size()
						+ " while retrieving data for nested dataview " + dataView.getName());
				}
			}

			return obj;
		} catch (CoreException e) {
			throw new DravivoRuntimeException(e);
		}
	}

	public List<IDravivoObject> getGridObjects(Long contextObjectId, ModelWidget grid) {
		if (inputParameters.containsKey(grid.getName())) {
			List<IDravivoObject> os = inputParameters.get(grid.getName());
			// The input list itself is returned, not a copy; a null entry becomes a new empty
			// list.
			return os == null ? new ArrayList<IDravivoObject>() : os;
		}

		final IDravivoObject contextObject = getContextObject(contextObjectId);
		if (contextObject == null) {
			return new ArrayList<IDravivoObject>();
		}

		final String microflow;
		final MetaObjectPath path;
		final ModelGridSortBar sortBar;
		// Only these two grid kinds carry a data source, and each one yields a microflow, an
		// entity path and a sort bar.
		if (grid instanceof ModelDataGrid) {
			microflow = ((ModelDataGrid) grid).getMicroflow();
			path = new MetaObjectPath(((ModelDataGrid) grid).getEntityPath());
			sortBar = ((ModelDataGrid) grid).getSortBar();
		} else if (grid instanceof ModelTemplateGrid) {
			microflow = ((ModelTemplateGrid) grid).getMicroflow();
			path = new MetaObjectPath(((ModelTemplateGrid) grid).getEntityPath());
			sortBar = ((ModelTemplateGrid) grid).getSortBar();
		} else {
			throw new IllegalArgumentException("grid is not a data grid or template grid");
		}

		try {
			List<IDravivoObject> objects;
			if (!microflow.isEmpty()) {
				objects = executeMicroflow(microflow, contextObject);
			} else {
				if (!path.isReferencePath()) {
					throw new DravivoRuntimeException(
						"no datasource found for retrieving data for nested datagrid " + grid.getName());
				}

				// With sort items, the rows come from an XPath query ordered by the sort bar's
				// items in their order, which the LinkedHashMap keeps.
				if (sortBar.getSortItems().size() > 0) {
					final LinkedHashMap<String, String> sortOrdering = new LinkedHashMap<String, String>();
					for (ModelGridSortItem item : sortBar.getSortItems()) {
						final AttributePath attributePath = new AttributePath(item.getAttributePath());
						final String sortOrderPath = attributePath.getSortOrderPath();
						sortOrdering.put(sortOrderPath, item.getSortOrder().toString());
					}

					objects = getObjectsUsingXPath(path, sortOrdering, contextObject);
				} else if (!isReversedPath(contextObject, path)) {
					objects = getReferredObjects(contextObject, path);
				} else if (path.getSteps().size() == 1) {
					objects = core.retrieveByPath(context, contextObject, path.getAssociationPath(),
						path.getEndMetaObjectName(), false);
				} else if (contextObject.getMetaObject().isPersistable() && !hasNPEsOnPath(path)) {
					objects = getObjectsUsingXPath(path, new LinkedHashMap<String, String>(), contextObject);
				} else {
					throw new DravivoRuntimeException("Can not obtain objects for grid " + grid.getName()
						+ " because the template defines a reversed n-deep path with nonpersistent objects");
				}
			}

			return objects;
		} catch (CoreException e) {
			throw new DravivoRuntimeException(e);
		}
	}

	/**
	 * Returns true when the context object's meta object has no association parent named after the
	 * first step's association.
	 */
	private boolean isReversedPath(IDravivoObject contextObject, MetaObjectPath path) {
		IMetaAssociation association = contextObject.getMetaObject()
			.getMetaAssociationParent(path.getSteps().get(0).getAssociationName());
		if (association == null) {
			return true;
		}

		return false;
	}

	/**
	 * Returns true as soon as any step's meta object is not persistable.
	 */
	private boolean hasNPEsOnPath(MetaObjectPath path) {
		for (MetaObjectPathStep step : path.getSteps()) {
			IMetaObject stepMetaObject = core.getMetaObject(step.getMetaObjectName());
			if (!stepMetaObject.isPersistable()) {
				return true;
			}
		}

		return false;
	}

	public IDravivoObject getDynamicImageObject(Long contextObjectId, ModelDynamicImageViewer image)
		throws CoreException {
		IDravivoObject contextObject = getContextObject(contextObjectId);
		if (contextObject == null) {
			return null;
		}

		// An image uses its entity path, while a label uses the object part of its attribute path.
		return getObjectByPath(contextObject, image.getEntityPath(), false);
	}

	public IDravivoObject getDynamicLabelObject(Long contextObjectId, ModelDynamicLabel label) throws CoreException {
		IDravivoObject contextObject = getContextObject(contextObjectId);
		if (contextObject == null) {
			return null;
		}

		return getObjectByPath(contextObject, label.getAttributePath(), true);
	}

	/**
	 * A null ID gives null; otherwise the object comes from the cache or is retrieved and cached
	 * by getObject.
	 */
	public IDravivoObject getContextObject(Long contextObjectID) {
		if (contextObjectID == null) {
			return null;
		}
		return getObject(core.createDravivoIdentifier(contextObjectID));
	}

	/**
	 * Walks the attribute's object path and collects the attribute member of each object reached.
	 * A reference step moves to the single referenced object, and a reference-set step adds the
	 * attribute member of every object in the set. E.g. a path through one reference ends with one
	 * member, while a path ending in a set of three objects gives three members and no leaf
	 * member.
	 */
	public List<IDravivoObjectMember<?>> getDataGridColumnMembers(IDravivoObject contextObject, AttributePath attribute)
		throws CoreException {
		List<MetaObjectPathStep> steps = attribute.getMetaObjectPath().getSteps();
		IDravivoObject currentObject = contextObject;

		List<IDravivoObject> objects;
		List<IDravivoObjectMember<?>> members = new ArrayList<IDravivoObjectMember<?>>();
		boolean currentObjectIsLeaf = true;
		for (MetaObjectPathStep step : steps) {
			String assocName = step.getAssociationName();
			IDravivoObjectMember<?> assocValue = currentObject.getMember(context, assocName);
			if (assocValue instanceof DravivoObjectReference) {
				currentObjectIsLeaf = true;
				IDravivoIdentifier otherObjId = (IDravivoIdentifier) currentObject.getValue(context, assocName);
				if (otherObjId != null) {
					currentObject = getObject(otherObjId);
				} else {
					// A null reference stops the walk, and currentObject being null keeps the leaf
					// member from being added.
					currentObject = null;
					break;
				}
			} else if (assocValue instanceof DravivoObjectReferenceSet) {
				currentObjectIsLeaf = false;
				@SuppressWarnings("unchecked")
				List<IDravivoIdentifier> otherObjectIds = (List<IDravivoIdentifier>) currentObject.getValue(context,
					assocName);
				if (otherObjectIds == null) {
					// A null set is skipped, and the walk continues from the same current object.
					continue;
				}

				objects = Lists.newArrayList();
				// Cached IDs are taken from objectsById and removed from the ID list, so only the
				// remaining IDs are passed to retrieveIdList.
				for (Iterator<IDravivoIdentifier> iterator = otherObjectIds.iterator(); iterator.hasNext();) {
					IDravivoIdentifier id = iterator.next();
					if (objectsById.containsKey(id)) {
						objects.add(objectsById.get(id));
						iterator.remove();
					}
				}
				objects.addAll(core.retrieveIdList(context, otherObjectIds));
				for (IDravivoObject o : objects) {
					IDravivoObjectMember<?> attributeMember = o.getMember(context, attribute.getAttributeName());
					members.add(attributeMember);
				}
			}
		}

		if (currentObjectIsLeaf && currentObject != null) {
			IDravivoObjectMember<?> attributeMember = currentObject.getMember(context, attribute.getAttributeName());
			members.add(attributeMember);
		}

		return members;
	}

	// Returns a single object or null if the path does not complete
	private IDravivoObject getObjectByPath(IDravivoObject context, String path, boolean attribute) throws CoreException {
		MetaObjectPath mPath;
		if (attribute) {
			AttributePath aPath = new AttributePath(path);
			mPath = aPath.getMetaObjectPath();
		} else {
			mPath = new MetaObjectPath(path);
		}

		// A path with no references means the attribute or image belongs to the context object
		// itself.
		if (mPath.isReferencePath() == false) {
			return context;
		}

		List<IDravivoObject> result = getReferredObjects(context, mPath);
		if (result.size() > 1) {
			throw new DravivoRuntimeException(
				"Expected 1 object but retrieved " + result.size() + " while retrieving associated data for object "
					+ context + " on path " + mPath);
		}

		// An incomplete path yields no objects and so returns null.
		return result.size() > 0 ? result.get(0) : null;
	}

	/**
	 * Gets the objects at the end of a reference path. Objects walked on this path are used first,
	 * then the cache, and the remaining IDs go to one batch retrieval whose results are added to
	 * the cache. Cached objects come before retrieved ones in the result.
	 */
	private List<IDravivoObject> getReferredObjects(IDravivoObject contextObject, MetaObjectPath path)
		throws CoreException {
		Map<IDravivoIdentifier, IDravivoObject> referencedObjects = Maps.newHashMap();
		Set<IDravivoIdentifier> referencedObjectIds = collectReferenceIds(contextObject, path, referencedObjects);

		List<IDravivoObject> result = Lists.newArrayList();
		for (Iterator<IDravivoIdentifier> iterator = referencedObjectIds.iterator(); iterator.hasNext();) {
			IDravivoIdentifier id = iterator.next();

			if (referencedObjects.containsKey(id)) {
				result.add(referencedObjects.get(id));
				iterator.remove();
			} else if (objectsById.containsKey(id)) {
				result.add(getObject(id));
				iterator.remove();
			}
		}

		for (IDravivoObject object : core.retrieveIdList(context, Lists.newArrayList(referencedObjectIds))) {
			objectsById.put(object.getId(), object);
			result.add(object);
		}

		return result;
	}

	private Set<IDravivoIdentifier> collectReferenceIds(IDravivoObject rootObject, MetaObjectPath path,
		Map<IDravivoIdentifier, IDravivoObject> affectedObjects) {
		// The walk stops quietly when read access is missing, a value is null or a type check
		// fails, returning the IDs gathered so far, which stays empty unless the last step was
		// reached.
		Set<IDravivoIdentifier> walkedObjects = Sets.newHashSet();
		IDravivoObject contextObject = rootObject;
		for (Iterator<MetaObjectPathStep> iterator = path.getSteps().iterator(); iterator.hasNext();) {
			MetaObjectPathStep step = iterator.next();

			String assocName = step.getAssociationName();
			IDravivoObjectMember<?> assocValue = contextObject.getMember(context, assocName);

			if (!assocValue.hasReadAccess(context)) {
				break;
			}

			Object member = assocValue.getValue(context);

			if (member == null || !hasValidReferenceValueType(step, member)) {
				break;
			}

			// Only the last step contributes IDs, either a single identifier or a list of them.
			if (!iterator.hasNext()) {
				if (member instanceof IDravivoIdentifier) {
					walkedObjects.add((IDravivoIdentifier) member);
				} else if (member instanceof List<?>) {
					@SuppressWarnings("unchecked")
					List<IDravivoIdentifier> ids = (List<IDravivoIdentifier>) member;
					walkedObjects.addAll(ids);
				}
			} else {
				// Intermediate steps move to the referenced object and record it in
				// affectedObjects, so getReferredObjects can return it without another retrieval.
				if (affectedObjects.containsKey(member)) {
					contextObject = affectedObjects.get((IDravivoIdentifier) member);
				} else {
					contextObject = getObject((IDravivoIdentifier) member);
					if (contextObject == null) {
						break;
					}
					affectedObjects.put(contextObject.getId(), contextObject);
				}
			}
		}

		return walkedObjects;
	}

	/**
	 * Lists pass unchecked, while an identifier passes when core.isSubClassOf accepts the step's
	 * expected meta object name with the identifier's object type.
	 */
	private boolean hasValidReferenceValueType(MetaObjectPathStep step, Object objectMember) {
		if (!(objectMember instanceof IDravivoIdentifier)) {
			return true;
		}
		IDravivoIdentifier id = (IDravivoIdentifier) objectMember;
		String memberObjectType = id.getObjectType();
		String expectedObjectType = step.getMetaObjectName();

		return core.isSubClassOf(expectedObjectType, memberObjectType);
	}

	private List<IDravivoObject> getObjectsUsingXPath(MetaObjectPath path, LinkedHashMap<String, String> sortBy,
		IDravivoObject contextObject) throws CoreException {
		final String entityName = path.getStartMetaObjectName();
		final String remaining = path.getStepsPath();

		final String xpath;
		// E.g. start entity Order and context ID 42 give "//Order[id='42']/" followed by the
		// path's steps.
		xpath = String.format("//%s[%s='%s']/%s", entityName, "id",
			String.valueOf(contextObject.getId().toLong()), remaining);

		// Objects returned by this query are not added to objectsById.
		return core.retrieveXPathQuery(context, xpath, -1, -1, sortBy, 0);
	}

	/**
	 * Memoises by ID. A retrieval that returns null is cached as null too, since containsKey is
	 * then true.
	 */
	private IDravivoObject getObject(IDravivoIdentifier id) {
		if (!objectsById.containsKey(id)) {
			try {
				IDravivoObject obj = core.retrieveId(context, id);
				objectsById.put(id, obj);
			} catch (CoreException e) {
				throw new DravivoRuntimeException(e);
			}
		}

		return objectsById.get(id);
	}

	private <R> R executeMicroflow(String microflow, IDravivoObject input) throws CoreException {
		try {
			Map<String, IDataType> inputParams = core.getInputParameters(microflow);
			// The microflow must declare exactly one parameter, whose name is then used to pass
			// the input object.
			if (inputParams.size() != 1) {
				throw new DravivoRuntimeException(
					"The microflow " + microflow + " should have a single parameter of type " + input.getType() + ".");
			}
			String inputParamName = inputParams.keySet().iterator().next();
			R result = core.<R>microflowCall(microflow).withParam(inputParamName, input).execute(context);
			return result;
		} catch (Exception e) {
			throw new CoreException(e);
		}
	}
}
