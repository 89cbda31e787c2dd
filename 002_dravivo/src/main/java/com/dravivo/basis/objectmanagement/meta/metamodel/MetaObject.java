/*
 * Holds the runtime metadata of one entity, covering its attributes, associations, inheritance
 * links, validations, indices and access rules, and answers permission questions for a context.
 * The addDeclared methods register a member both as declared and in the full lookup maps, while
 * addPrimitive and the addMetaAssociation methods fill only the full maps. Rules given to
 * addMetaObjectAccess fan out into role sets for create, delete and metadata access, push read
 * roles onto the matching primitive or association, and are split by whether they carry an XPath
 * constraint. Lists of those rules filtered by a session's roles are cached on first request.
 */
package com.dravivo.basis.objectmanagement.meta.metamodel;

import com.dravivo.basis.objectmanagement.meta.datavalidation.DataValidation;
import com.dravivo.logging.ILogManager;
import com.dravivo.model.domainmodels.ModelEntity;
import com.dravivo.model.domainmodels.ModelRemoteEntitySource;
import com.dravivo.model.security.ModelSecurityLevel;
import com.dravivo.modelstorage.ProjectModelStore;
import com.dravivo.objectmanagement.meta.metamodel.IMetaObjectExt;
import com.dravivo.objectmanagement.meta.metamodel.IMetaObjectSource;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class MetaObject implements IMetaObjectExt {

	private final String moduleName;
	private final String name;
	private final String superName;
	private MetaObject superObject;
	private final Boolean persistable;
	/**
	 * All primitives by name, both declared ones and any added through addPrimitive alone; a later
	 * entry with the same name replaces the earlier one.
	 */
	private final Map<String, MetaPrimitive> primitives = new HashMap<>();
	private final Map<String, MetaPrimitive> declaredPrimitives = new HashMap<>();
	/**
	 * Declared primitives whose isVirtual is false, served by getNonVirtualDeclaredMetaPrimitives.
	 */
	private final Map<String, MetaPrimitive> nonVirtualDeclaredPrimitives = new HashMap<>();
	private final Map<String, MetaAssociation> metaAssociationsParent = new HashMap<>();
	private final Map<String, MetaAssociation> declaredMetaAssociationsParent = new HashMap<>();
	private final Map<String, MetaAssociation> metaAssociationsChild = new HashMap<>();
	private final Map<String, MetaAssociation> declaredMetaAssociationsChild = new HashMap<>();
	/**
	 * Ordered list of ancestors; getHighestSuperObject takes its last element as the root of the
	 * hierarchy.
	 */
	private List<MetaObject> superObjects = new ArrayList<>();
	private List<MetaObject> subObjects = new ArrayList<>();
	private final List<DataValidation> dataValidations = new ArrayList<>();
	/**
	 * Validations grouped by the name of the primitive they check, filled by addDataValidation.
	 */
	private final Map<String, List<DataValidation>> dataValidationsByMember = new ConcurrentHashMap<>();
	private final List<MetaObjectIndex> indices = new ArrayList<MetaObjectIndex>();
	/**
	 * Starts as an immutable empty list until setRemotePrimaryKeyAttributes replaces it.
	 */
	private List<IMetaPrimitive> remotePrimaryKeyAttributes = Collections.emptyList();
	
	private final List<MetaObjectAccess> metaObjectAccesses = new ArrayList<>();
	/**
	 * Together with the next list, splits the access rules by whether getXpathConstraint is the
	 * empty string.
	 */
	private final List<MetaObjectAccess> metaObjectAccessesWithXPath = new ArrayList<>();
	private final List<MetaObjectAccess> metaObjectAccessesWithoutXPath = new ArrayList<>();
	private final Set<String> allowedMetaDataRoles = new HashSet<>();
	/**
	 * Roles from every rule that allows create; a role appears once however many rules grant it.
	 */
	private final Set<String> createRightsRoles = new HashSet<>();
	private final Set<String> deleteRightsRolesIgnoringXPath = new HashSet<>();
	/**
	 * Caches of filtered rules keyed by the exact set of session role names, so sessions with
	 * equal role sets share one entry.
	 */
	private final Map<Set<String>, List<MetaObjectAccess>> metaObjectAccessesWithXPathByAllowedRoles = new ConcurrentHashMap<>();
	private final Map<Set<String>, List<MetaObjectAccess>> metaObjectAccessesWithoutXPathByAllowedRoles = new ConcurrentHashMap<>();
	private final ModelEntity modelEntity;
	/**
	 * Assigned through setId; holds zero until then.
	 */
	private short id;
	
	private final Optional<IMetaObjectSource> metaObjectSource;
	
	private final ILogManager logManager;
	private final ProjectModelStore projectStore;

	public MetaObject(String name, String superName, Boolean persistable, ModelEntity modelEntity,
			Optional<IMetaObjectSource> metaObjectSource, String moduleName, ILogManager logManager, ProjectModelStore projectStore) {
		this.name = name;
		this.superName = superName;
		this.persistable = persistable;
		this.modelEntity = modelEntity;
		this.metaObjectSource = metaObjectSource;
		this.moduleName = moduleName;
		this.logManager = logManager;
		this.projectStore = projectStore;
	}

	@Override
	public String toString() {
		return String.format("[MetaObject: name=%s]", getName());
	}

	public Collection<MetaPrimitive> getMetaPrimitives() {
		// Returns a live view of the map's values that reflects later additions; it is not a copy.
		return primitives.values();
	}

	@Override
	public MetaPrimitive getMetaPrimitive(String name) {
		return primitives.get(name);
	}

	public Collection<MetaPrimitive> getDeclaredMetaPrimitives() {
		return declaredPrimitives.values();
	}

	@Override
	public MetaPrimitive getDeclaredMetaPrimitive(String primitiveName) {
		return declaredPrimitives.get(primitiveName);
	}

	public Collection<MetaAssociation> getDeclaredMetaAssociationsChild() {
		return declaredMetaAssociationsChild.values();
	}

	@Override
	public MetaAssociation getDeclaredMetaAssociationChild(String name) {
		return declaredMetaAssociationsChild.get(name);
	}

	public Collection<MetaAssociation> getDeclaredMetaAssociationsParent() {
		return declaredMetaAssociationsParent.values();
	}

	@Override
	public MetaAssociation getDeclaredMetaAssociationParent(String name) {
		return declaredMetaAssociationsParent.get(name);
	}

	@Override
	public Collection<MetaAssociation> getMetaAssociationsChild() {
		return metaAssociationsChild.values();
	}

	@Override
	public MetaAssociation getMetaAssociationChild(String name) {
		return metaAssociationsChild.get(name);
	}

	@Override
	public Collection<MetaAssociation> getMetaAssociationsParent() {
		return metaAssociationsParent.values();
	}

	@Override
	public MetaAssociation getMetaAssociationParent(String name) {
		return metaAssociationsParent.get(name);
	}

	@Override
	public String getName() {
		return name;
	}

	public List<MetaObject> getSubObjects() {
		return subObjects;
	}
	
	@Override
	public List<MetaObject> getSuperObjects() {
		return superObjects;
	}

	public final void addPrimitive(MetaPrimitive metaPrimitive) {
		// Adds only to the full map, not to the declared or non-virtual maps.
		primitives.put(metaPrimitive.getName(), metaPrimitive);

	}

	public final void addDeclaredPrimitive(MetaPrimitive metaPrimitive) {
		// Writes the declared map, the full map and, for non-virtual primitives, the non-virtual
		// map, so all three stay consistent for declared members.
		declaredPrimitives.put(metaPrimitive.getName(), metaPrimitive);

		addPrimitive(metaPrimitive);
		if (!metaPrimitive.isVirtual()) {
			nonVirtualDeclaredPrimitives.put(metaPrimitive.getName(), metaPrimitive);
		}
	}

	public final void addDeclaredMetaAssociationChild(MetaAssociation metaAssociation) {
		// Records the association both as declared and in the full child map, like the parent
		// variant below.
		declaredMetaAssociationsChild.put(metaAssociation.getName(), metaAssociation);

		addMetaAssociationChild(metaAssociation);
	}

	public final void addDeclaredMetaAssociationParent(MetaAssociation metaAssociation) {
		declaredMetaAssociationsParent.put(metaAssociation.getName(), metaAssociation);

		addMetaAssociationParent(metaAssociation);
	}

	public final void addMetaAssociationChild(MetaAssociation metaAssociation) {
		metaAssociationsChild.put(metaAssociation.getName(), metaAssociation);
	}

	public final void addMetaAssociationParent(MetaAssociation metaAssociation) {
		metaAssociationsParent.put(metaAssociation.getName(), metaAssociation);
	}

	public final void setSubObjects(List<MetaObject> subObjects) {
		// Replaces the list reference, so later changes the caller makes to that list show through
		// getSubObjects.
		this.subObjects = subObjects;
	}

	public final void setSuperObjects(List<MetaObject> superObjects) {
		this.superObjects = superObjects;
	}

	public final String getSuperName() {
		return this.superName;
	}

	public final boolean hasChangedByAttr() {
		// This flag and the three below are read from the root object's generalization, so every
		// object in a hierarchy reports the root's settings.
		return getHighestSuperObject().getModelEntity().getGeneralization().getHasChangedBy();
	}

	public final boolean hasChangedDateAttr() {
		return getHighestSuperObject().getModelEntity().getGeneralization().getHasChangedDate();
	}

	public final boolean hasCreatedDateAttr() {
		return getHighestSuperObject().getModelEntity().getGeneralization().getHasCreatedDate();
	}

	public final boolean hasOwnerAttr() {
		return getHighestSuperObject().getModelEntity().getGeneralization().getHasOwner();
	}
	
	@Override
	public final MetaObject getSuperObject() {
		return this.superObject;
	}

	public final void setSuperObject(MetaObject superObject) {
		this.superObject = superObject;
	}

	public final MetaObject getHighestSuperObject() {
		// With no ancestors the object is its own root; otherwise it is the last entry, e.g.
		// [Parent, Grandparent] gives Grandparent.
		return superObjects.size() == 0 ? this : superObjects.get(superObjects.size() - 1);
	}

	public final Collection<MetaPrimitive> getNonVirtualDeclaredMetaPrimitives() {
		return this.nonVirtualDeclaredPrimitives.values();
	}
	
	public final void addDataValidation(DataValidation dataValidation) {
		this.dataValidations.add(dataValidation);
		
		// The validation is kept once in the flat list and once under its primitive's name, and
		// the member's list is created on first use.
		String name = dataValidation.getMetaPrimitive().getName();
		List<DataValidation> dataValidations = dataValidationsByMember.get(name);
		if (dataValidations == null) {
			dataValidations = new ArrayList<>();
			dataValidationsByMember.put(name, dataValidations);
		}
		dataValidations.add(dataValidation);
	}
	
	@Override
	public List<DataValidation> getDataValidations() {
		return this.dataValidations;
	}
	
	@Override
	public List<DataValidation> getDataValidationsByMember(String name) {
		// Returns null, not an empty list, for a member without validations.
		return this.dataValidationsByMember.get(name);
	}

	public String getModuleName() {
		return moduleName;
	}

	public final void addMetaObjectAccess(MetaObjectAccess metaObjectAccess) {
		// Checked only when assertions are enabled; a remote entity accepts only rules that have
		// no write members.
		assert !isRemote() || metaObjectAccess.getWriteAccessMembers().size() == 0 : "Remote entities are always read-only";
		metaObjectAccesses.add(metaObjectAccess);

		// The create and delete role sets ignore the rule's XPath constraint.
		if (metaObjectAccess.isAllowCreate()) {
			createRightsRoles.addAll(metaObjectAccess.getAllowedUserRoles());
		}
		
		if (metaObjectAccess.isAllowDelete()) {
			deleteRightsRolesIgnoringXPath.addAll(metaObjectAccess.getAllowedUserRoles());
		}

		// Every rule grants metadata access to its roles, even a rule with no read members.
		allowedMetaDataRoles.addAll(metaObjectAccess.getAllowedUserRoles());
		// Read members are looked up first among primitives and then among parent associations; a
		// name found in neither is only logged. Primitives and associations must therefore be
		// added before the access rules that name them.
		for (String name : metaObjectAccess.getReadAccessMembers()) {
			if (primitives.containsKey(name)) {
				primitives.get(name).addAllowedMetaDataRoles(metaObjectAccess.getAllowedUserRoles());
			} else if (metaAssociationsParent.containsKey(name)) {
				metaAssociationsParent.get(name).addAllowedRoles(metaObjectAccess.getAllowedUserRoles());
			} else {
				logManager.getLogNode("SchemeManager").warn("Trying to configure MetaMemberAccess for non-existing member " + name + " in MetaObject " + this.name);
			}
		}
			
		// Only the exact empty string counts as unconstrained; a null constraint lands in the
		// XPath list.
		if ("".equals(metaObjectAccess.getXpathConstraint())) {
			metaObjectAccessesWithoutXPath.add(metaObjectAccess);
		} else {
			metaObjectAccessesWithXPath.add(metaObjectAccess);
		}
	}

	public List<MetaObjectAccess> getMetaObjectAccesses() {
		return metaObjectAccesses;
	}

	@Override
	public List<MetaObjectAccess> getMetaObjectAccessesWithoutXPath(IContext context) {
		Set<String> userRolesNames = context.getSession().getUserRolesNames();
		
		// The first call for a role set filters the rules and stores the result; later calls with
		// an equal set return that same list object.
		List<MetaObjectAccess> metaObjectAccesses = metaObjectAccessesWithoutXPathByAllowedRoles.get(userRolesNames);
		if (metaObjectAccesses == null) {
			metaObjectAccesses = new ArrayList<>();
			for(MetaObjectAccess each : metaObjectAccessesWithoutXPath) {
				// A rule applies when it shares at least one role with the session, e.g. rule
				// {Editor} and session {User, Editor}.
				if (!Collections.disjoint(each.getAllowedUserRoles(), userRolesNames)) {
					metaObjectAccesses.add(each);
				}
			}
			this.metaObjectAccessesWithoutXPathByAllowedRoles.put(userRolesNames, metaObjectAccesses);
		}
		return metaObjectAccesses;
	}

	public List<MetaObjectAccess> getMetaObjectAccessesWithXPath(IContext context) {
		// Uses the same caching and filtering as the variant without XPath, applied to the rules
		// that carry a constraint.
		Set<String> userRolesNames = context.getSession().getUserRolesNames();
		
		List<MetaObjectAccess> metaObjectAccesses = metaObjectAccessesWithXPathByAllowedRoles.get(userRolesNames);
		if (metaObjectAccesses == null) {
			metaObjectAccesses = new ArrayList<>();
			for(MetaObjectAccess each : metaObjectAccessesWithXPath) {
				if (!Collections.disjoint(each.getAllowedUserRoles(), userRolesNames)) {
					metaObjectAccesses.add(each);
				}
			}
			this.metaObjectAccessesWithXPathByAllowedRoles.put(userRolesNames, metaObjectAccesses);
		}
		return metaObjectAccesses;
	}

	public List<MetaObjectIndex> getIndices() {
		return indices;
	}

	public void addIndex(MetaObjectIndex metaObjectIndex) {
		indices.add(metaObjectIndex);
	}

	@Override
	public boolean isSubClassOf(IMetaObject other) {
		return isSubClassOf(other.getName());
	}

    /**
     * Walks the superObject chain upward comparing names, so an object is a subclass of itself:
     * with Sub extending Base, Sub matches both "Sub" and "Base". A null name throws
     * IllegalArgumentException.
     */
    public boolean isSubClassOf(String other) {
        if (other == null) {
            throw new IllegalArgumentException("other should not be null");
        }

        if (name.equals(other)) {
            return true;
        }

        if (superObject != null) {
            return superObject.isSubClassOf(other);
        }

        return false;
	}
    
	public final boolean hasCreateRights(IContext context) {
		// For user entities under CHECKEVERYTHING, the result depends only on grantable roles;
		// neither sudo nor createRightsRoles is consulted on this path.
		if (isUser() && projectStore.getSecurity().getSecurityLevel() == ModelSecurityLevel.CHECKEVERYTHING) {
			// Users may be created by any session that can grant at least one role
			return context.getSession().getGrantableRoleNames().size() > 0;			
		}
		// Otherwise sudo, or any role shared with createRightsRoles, grants creation.
		return context.isSudo() || !Collections.disjoint(createRightsRoles, context.getSession().getUserRolesNames());
	}
	
	public final boolean hasDeleteRightsIgnoringXPath(IContext context) {
		return context.isSudo() || !Collections.disjoint(deleteRightsRolesIgnoringXPath, context.getSession().getUserRolesNames());
	}

	public boolean hasMetaDataAccess(IContext context) {
		// Sudo and four fixed system entities are always visible. The test compares this object's
		// own name, so subclasses of those entities fall through to the role check.
		if (context.isSudo() || "System.User".equals(this.getName()) || "System.UserRole".equals(this.getName()) || "System.Image".equals(this.getName()) || "System.FileDocument".equals(this.getName())) {
			return true;
		}

		return !Collections.disjoint(allowedMetaDataRoles, context.getSession().getUserRolesNames());
	}
	
	public ModelEntity getModelEntity() {
		return modelEntity;
	}

	public UUID getModelGUID() {
		// Taken from the model entity's data storage GUID rather than from a field of this object.
		return modelEntity.getDataStorageGuid();
	}

	@Override
	public short getId() {
		return this.id;
	}

	public void setId(short id) {
		this.id = id;
	}

	@Override
	public Boolean isPersistable() {
		return persistable;
	}

	@Override
	public boolean isRemote() {
		// Remote exactly when the model entity's source is a ModelRemoteEntitySource; a null
		// source gives false.
		return modelEntity.getSource() instanceof ModelRemoteEntitySource;
	}

	@Deprecated
	public String getRemoteSource() {
		return modelEntity.getSource().getSourceType();
	}

	public Optional<IMetaObjectSource> getSource() {
		return metaObjectSource;
	}
	
	public void setRemotePrimaryKeyAttributes(List<IMetaPrimitive> metaPrimitives) {
		this.remotePrimaryKeyAttributes = metaPrimitives;
	}

	public List<IMetaPrimitive> getRemotePrimaryKeyAttributes() {
		return this.remotePrimaryKeyAttributes;
	}

	public boolean isUser() {
		// Uses the name-based inheritance walk, so subclasses of System.User also count as users.
		return isSubClassOf("System.User");
	}
	
	@Override
	public boolean isFileDocument() {
		return isSubClassOf("System.FileDocument");
	}

	public boolean isCountable() {
		// An entity without a source is countable; otherwise its source decides.
		if (modelEntity.getSource() == null) {
			return true;
		} else {
			return modelEntity.getSource().isCountable();
		}
	}
}
