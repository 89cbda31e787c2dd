/*
 * Turns the component's domain model into a runtime Scheme: enumerations, meta objects with
 * attributes, system members, indexes, associations, inheritance, validation rules, access rules
 * and one prototype DravivoObject per meta object. The only entry point is create, which runs the
 * private initialize steps in a fixed order because later steps read what earlier ones stored on
 * the shared MetaObject instances. Examples: hierarchy links must exist before file-document
 * detection, system date primitives before indexes that name them, and registered associations
 * before inheritance copies them. Each call builds new maps and objects from the component model
 * store.
 */
package com.dravivo.basis.objectmanagement;

import com.google.common.collect.Lists;
import com.dravivo.basis.component.LocalComponent;
import com.dravivo.basis.conf.Configuration;
import com.dravivo.basis.conf.UserPermissions;
import com.dravivo.basis.objectmanagement.member.DravivoDateTimeImpl;
import com.dravivo.basis.objectmanagement.member.DravivoHashStringImpl;
import com.dravivo.basis.objectmanagement.member.DravivoObjectReferenceImpl;
import com.dravivo.basis.objectmanagement.member.DravivoObjectReferenceSetImpl;
import com.dravivo.basis.objectmanagement.meta.datavalidation.AttributeValue;
import com.dravivo.basis.objectmanagement.meta.datavalidation.DataValidation;
import com.dravivo.basis.objectmanagement.meta.datavalidation.EqualsToValidation;
import com.dravivo.basis.objectmanagement.meta.datavalidation.FixedValue;
import com.dravivo.basis.objectmanagement.meta.datavalidation.LengthValidation;
import com.dravivo.basis.objectmanagement.meta.datavalidation.RangeValidation;
import com.dravivo.basis.objectmanagement.meta.datavalidation.RegExValidation;
import com.dravivo.basis.objectmanagement.meta.datavalidation.RequiredValidation;
import com.dravivo.basis.objectmanagement.meta.datavalidation.UniqueValidation;
import com.dravivo.basis.objectmanagement.meta.metamodel.FileStoreBinaryMetaPrimitive;
import com.dravivo.basis.objectmanagement.meta.metamodel.MaterializedRemoteMetaObjectSource;
import com.dravivo.basis.objectmanagement.meta.metamodel.MetaAssociation;
import com.dravivo.basis.objectmanagement.meta.metamodel.MetaEnumValue;
import com.dravivo.basis.objectmanagement.meta.metamodel.MetaEnumeration;
import com.dravivo.basis.objectmanagement.meta.metamodel.MetaObject;
import com.dravivo.basis.objectmanagement.meta.metamodel.MetaObjectAccess;
import com.dravivo.basis.objectmanagement.meta.metamodel.MetaObjectIndex;
import com.dravivo.basis.objectmanagement.meta.metamodel.MetaPrimitive;
import com.dravivo.basis.objectmanagement.meta.metamodel.MetaPrimitiveRegistry;
import com.dravivo.basis.objectmanagement.meta.metamodel.QueryBasedRemoteMetaObjectSource;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.languages.mxpath.MxPathASTBuilder;
import com.dravivo.languages.mxpath.ast.MxPathConstraint;
import com.dravivo.logging.ILogManager;
import com.dravivo.model.domainmodels.ModelAccessRule;
import com.dravivo.model.domainmodels.ModelAssociation;
import com.dravivo.model.domainmodels.ModelAttribute;
import com.dravivo.model.domainmodels.ModelAttributeType;
import com.dravivo.model.domainmodels.ModelAutoNumberAttributeType;
import com.dravivo.model.domainmodels.ModelBinaryAttributeType;
import com.dravivo.model.domainmodels.ModelBooleanAttributeType;
import com.dravivo.model.domainmodels.ModelCalculatedValue;
import com.dravivo.model.domainmodels.ModelDateTimeAttributeType;
import com.dravivo.model.domainmodels.ModelDecimalAttributeType;
import com.dravivo.model.domainmodels.ModelEntity;
import com.dravivo.model.domainmodels.ModelEntityKey;
import com.dravivo.model.domainmodels.ModelEntityKeyPart;
import com.dravivo.model.domainmodels.ModelEntitySource;
import com.dravivo.model.domainmodels.ModelEnumerationAttributeType;
import com.dravivo.model.domainmodels.ModelEqualsToRuleInfo;
import com.dravivo.model.domainmodels.ModelHashedStringAttributeType;
import com.dravivo.model.domainmodels.ModelIndex;
import com.dravivo.model.domainmodels.ModelIndexedAttribute;
import com.dravivo.model.domainmodels.ModelIntegerAttributeType;
import com.dravivo.model.domainmodels.ModelLongAttributeType;
import com.dravivo.model.domainmodels.ModelMappedValue;
import com.dravivo.model.domainmodels.ModelMaterializedRemoteEntitySource;
import com.dravivo.model.domainmodels.ModelMaxLengthRuleInfo;
import com.dravivo.model.domainmodels.ModelMemberAccess;
import com.dravivo.model.domainmodels.ModelMemberAccessRights;
import com.dravivo.model.domainmodels.ModelNoGeneralization;
import com.dravivo.model.domainmodels.ModelQueryBasedRemoteEntitySource;
import com.dravivo.model.domainmodels.ModelRangeRuleInfo;
import com.dravivo.model.domainmodels.ModelRegExRuleInfo;
import com.dravivo.model.domainmodels.ModelRequiredRuleInfo;
import com.dravivo.model.domainmodels.ModelStoredValue;
import com.dravivo.model.domainmodels.ModelStringAttributeType;
import com.dravivo.model.domainmodels.ModelUniqueRuleInfo;
import com.dravivo.model.domainmodels.ModelValidationRule;
import com.dravivo.model.domainmodels.ModelValueType;
import com.dravivo.model.enumerations.ModelEnumeration;
import com.dravivo.model.enumerations.ModelEnumerationValue;
import com.dravivo.model.regularexpressions.ModelRegularExpression;
import com.dravivo.model.security.ModelSecurityLevel;
import com.dravivo.model.security.ModelUserRole;
import com.dravivo.modelstorage.ComponentModelStore;
import com.dravivo.modelstorage.ProjectModelStore;
import com.dravivo.objectmanagement.meta.metamodel.IMetaObjectSource;
import com.dravivo.shared.util.uuid.NameSpaceUuid;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation.AssociationOwner;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation.AssociationType;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation.DeleteBehaviourChild;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation.DeleteBehaviourParent;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.ValueType;
import com.dravivo.util.paths.Paths;
import com.dravivo.util.timezone.TimeZoneUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

import scala.Option;
import scala.Some;

/**
 * Registered as an OSGi Declarative Services component under its own class, so other components
 * obtain it by injection rather than constructing it.
 */
@Component(service = SchemeFactory.class)
public class SchemeFactory {

	/**
	 * Used only when building prototypes, to create the concrete member object for each
	 * MetaPrimitive.
	 */
	private final MetaPrimitiveRegistry metaPrimitiveRegistry;
	/**
	 * Source of the component store, project settings, security level and user roles; it is also
	 * handed to every MetaPrimitive this class creates.
	 */
	private final ProjectModelStore projectModelStore;
	/**
	 * Passed into the constructor of every MetaAssociation, both modelled ones and the
	 * System.owner and System.changedBy ones added here.
	 */
	private final Configuration configuration;
	/**
	 * Handed to each MetaObject and used for the "ObjectManagement" log node given to
	 * single-reference members.
	 */
	private final ILogManager logManager;

	private ILogManager getLogManager() { return logManager; }

	private ProjectModelStore getProjectModelStore() { return projectModelStore; }

	/**
	 * Fetched from the project store on every call rather than cached, so each lookup reads
	 * whatever component store the project store currently returns.
	 */
	private ComponentModelStore getComponentModelStore() {
        return projectModelStore.getComponentStore();
    }

	/**
	 * Constructor injection: all four references are required, and the fields are final, so the
	 * instance holds them for its whole lifetime.
	 */
	@Activate
	public SchemeFactory(@Reference MetaPrimitiveRegistry metaPrimitiveRegistry, 
			@Reference ProjectModelStore modelStore, @Reference ILogManager logManager, @Reference Configuration configuration) {
			this.metaPrimitiveRegistry = metaPrimitiveRegistry;
			this.projectModelStore = modelStore;
			this.logManager = logManager;
			this.configuration = configuration;
	}

	/**
	 * Builds one Scheme per call; localComponent is used only to construct the prototype instances
	 * at the end.
	 */
	public Scheme create(LocalComponent localComponent) {
		// Enumerations come first because attribute types and remote key parts resolve enum names
		// against this map.
		Map<String, MetaEnumeration> enumerations =
			initializeEnumerations(getComponentModelStore().getEnumerations());

        // Meta objects are created with names and super names only; members are added by the steps
        // below.
        Map<String, MetaObject> metaObjects =
			initializeMetaObjects(getComponentModelStore().getModelEntities(), enumerations);

        // Resolves each object's ancestor chain and stores it on the MetaObject;
        // initializeAttributes relies on this when it checks for file-document subclasses.
        Map<String, List<String>> superNames =
			initializeSuperNames(metaObjects);

		// Needs the complete superNames map, since it inverts the ancestor lists into descendant
		// lists.
		Map<String, List<String>> subNames =
			initializeSubNames(metaObjects, superNames);

		// Association are defined by its child object as default behaviour only belonging to the child.
		// So for a certain object the attributes are the default associations and the declared primitives.
		// For a certain object extending another object ail default attributes of the extended objects are 
		// inherited to the child. 
		initializeAttributes(getComponentModelStore().getModelEntities(), enumerations, metaObjects);

		// Must run after initializeAttributes so the System.Session check sees the modelled
		// primitives, and before initializeIndices because indexes may name createdDate or
		// changedDate.
		List<MetaAssociation> defaultAttributes = initializeDefaultAttributes(metaObjects);

		// Indexes look attributes up by name, so every declared and system primitive has to exist
		// by now.
		initializeIndices(getComponentModelStore().getModelEntities(), metaObjects);

		// Builds the modelled associations; registration with their end objects happens in the
		// next two calls.
		List<MetaAssociation> associations = initializeAssociations(metaObjects);

		// Default associations and modelled ones are registered separately but in the same way, so
		// both reach the inheritance step.
		initializeParentChildAssociations(defaultAttributes);
		initializeParentChildAssociations(associations);

		// Copies ancestors' declared members into each descendant; validation and security below
		// work with the resulting full member sets.
		initializeMetaObjectsInheritance(metaObjects);

		// Validation rules are attached after inheritance, so rules from a supertype are resolved
		// against the subtype's own object.
		initializeDataValidation(metaObjects);

		// Access rules are built after all members exist, because full-access rules enumerate
		// every primitive and parent association.
		initializeSecurity(metaObjects);

		// Prototypes come last because their members mirror the finished meta objects.
		Map<String, DravivoObject> objects = initializeObjectInstances(metaObjects, localComponent);

		Scheme scheme = new Scheme(enumerations, metaObjects, associations, defaultAttributes, superNames, subNames,
				objects);

		return scheme;
	}

	/**
	 * Builds one MetaEnumeration per model enumeration, keyed by qualified name; an empty model
	 * map yields an empty result.
	 */
	private Map<String, MetaEnumeration> initializeEnumerations(Map<String, ModelEnumeration> enumerations) {
		Map<String, MetaEnumeration> result = new HashMap<>();
		for (ModelEnumeration modelEnumeration : enumerations.values()) {
			MetaEnumeration metaEnumeration = new MetaEnumeration(modelEnumeration.getQualifiedName());
			for (ModelEnumerationValue modelEnumerationValue : modelEnumeration.getValues()) {
				// The caption is stored as the string form of its id, not as text, so it serves as
				// a lookup key.
				MetaEnumValue value = new MetaEnumValue(metaEnumeration, modelEnumerationValue.getName(), String.valueOf(modelEnumerationValue.getCaption().getId()), modelEnumerationValue.getImage());
				metaEnumeration.addEnumerationValue(value);
			}
			// Keyed by the name the MetaEnumeration reports; two enumerations with the same name
			// would leave only the later one.
			result.put(metaEnumeration.getName(), metaEnumeration);
		}
		return result;
	}

    /**
     * Maps the model's entity source to a runtime source for the two remote kinds.
     */
    private Optional<IMetaObjectSource> createMetaObjectSource(ModelEntitySource source) {
        if (source instanceof ModelQueryBasedRemoteEntitySource)
            return Optional.of(new QueryBasedRemoteMetaObjectSource(source.getSourceType(), source.getSourceDocumentName()));
        if (source instanceof ModelMaterializedRemoteEntitySource)
            return Optional.of(new MaterializedRemoteMetaObjectSource( source.getSourceType(), source.getSourceDocumentName()));

        // Any other source kind, and a null source (instanceof is false for null), gives an empty
        // Optional, which marks a local object.
        return Optional.empty();
    }

	/**
	 * Creates one MetaObject per model entity, keyed by the MetaObject's name, and attaches remote
	 * primary-key descriptions where the entity declares them.
	 */
	private Map<String, MetaObject> initializeMetaObjects(Map<String, ModelEntity> modelEntities, Map<String, MetaEnumeration> enumerations) {
		Map<String, MetaObject> result = new HashMap<>();
		for (ModelEntity modelEntity : modelEntities.values()) {
			// The generalization's name becomes the super name used later by initializeSuperNames;
			// persistability is read from the same generalization object.
			MetaObject metaObject = new MetaObject(modelEntity.getQualifiedName(), modelEntity.getGeneralization().getGeneralization(), modelEntity.getGeneralization().getPersistable(), modelEntity, createMetaObjectSource(modelEntity.getSource()), modelEntity.getModule().getName(), getLogManager(), getProjectModelStore());
			// Runs before the object is stored, so the key parts are in place when the map is
			// returned.
			addRemoteAttributePrimaryKeys(modelEntity, metaObject, enumerations);
			result.put(metaObject.getName(), metaObject);
		}
		return result;
	}

	/**
	 * Linear scan by exact, case-sensitive name; an empty list gives false.
	 */
	private boolean objectHasAttribute(List<ModelAttribute> attrs, String attributeName) {
		return attrs.stream().anyMatch(attr -> attr.getName().equals(attributeName));
	}

	/**
	 * Wraps the name in a Scala Some only when the entity has that attribute, otherwise
	 * Option.empty(), matching what FileStoreBinaryMetaPrimitive expects.
	 */
	private Option<String> getAttributeNameOption(List<ModelAttribute> attrs, String attributeName) {
		return objectHasAttribute(attrs, attributeName) ? new Some<>(attributeName) : Option.empty();
	}

	// Attributes are defined by it's child object as default. For FileDocument, FileStoreBinaryMetaPrimitive should be used to store BigData fields in FileStore
	private void initializeAttributes(Map<String, ModelEntity> modelEntities, Map<String, MetaEnumeration> enumerations, Map<String, MetaObject> metaObjects) {
		// create calls this after initializeSuperNames, so each MetaObject's super objects are
		// already set when the subclass check below runs.
		for (ModelEntity modelEntity : modelEntities.values()) {
			MetaObject metaObject = metaObjects.get(modelEntity.getQualifiedName());

			// Both the production and the test file-document types, and their subclasses, store
			// Contents in the file store.
			boolean isFileDocument = metaObject.isSubClassOf("System.FileDocument") || metaObject.isSubClassOf("System.TestFileDocument");

			List<ModelAttribute> attrs = modelEntity.getAttributes();
			for (ModelAttribute modelAttribute : modelEntity.getAttributes()) {
				MetaPrimitive metaPrimitive;
				// Only the attribute named exactly Contents is replaced; every other attribute of
				// a file document becomes a plain MetaPrimitive.
				if (isFileDocument && modelAttribute.getName().equals("Contents")) {
					// A file document without __UUID__ stops scheme creation, since the file-store
					// primitive is keyed on that attribute.
					if (!objectHasAttribute(attrs, "__UUID__")) {
						throw new CoreRuntimeException("Missing __UUID__ attribute in System.FileDocument.");
					}
					// Size, HasContents and Name are optional: each is passed as Some(name) when
					// the entity has it, otherwise as an empty Option.
					metaPrimitive = new FileStoreBinaryMetaPrimitive("__UUID__",
						getAttributeNameOption(attrs, "Size"),
						getAttributeNameOption(attrs, "HasContents"),
						getAttributeNameOption(attrs, "Name"),
						projectModelStore
					);
				} else {
					metaPrimitive = new MetaPrimitive(projectModelStore);
				}
				// The data-storage GUID ties the runtime primitive to its stored column.
				metaPrimitive.setModelGUID(modelAttribute.getDataStorageGuid());

				ModelValueType valueType = modelAttribute.getValue();
				// Stored values keep their default and are not virtual; calculated values name the
				// microflow and are virtual; mapped values are not virtual and have no default.
				// Any other value kind leaves these settings as the constructor set them.
				if (valueType instanceof ModelStoredValue) {
					metaPrimitive.setDefaultValue(((ModelStoredValue) valueType).getDefaultValue());
					metaPrimitive.setVirtual(false);
					metaPrimitive.setValueType(IMetaPrimitive.ValueType.StoredValue);
				} else if (valueType instanceof ModelCalculatedValue) {
					metaPrimitive.setVirtualActionName(((ModelCalculatedValue) valueType).getMicroflow());
					metaPrimitive.setVirtual(true);
					metaPrimitive.setValueType(IMetaPrimitive.ValueType.CalculatedValue);
				} else if (valueType instanceof ModelMappedValue) {
					metaPrimitive.setVirtual(false);
					metaPrimitive.setValueType(IMetaPrimitive.ValueType.MappedValue);
				}

				// A provisional length: translateAndSetType runs afterwards and overwrites it for
				// string attributes with the modelled length, so only non-string attributes keep
				// 200.
				metaPrimitive.setLength(200);

				metaPrimitive.setName(modelAttribute.getName());
				metaPrimitive.setParent(metaObject);
				// For enum attributes this also links the MetaEnumeration built earlier, looked up
				// by the name in the attribute type.
				translateAndSetType(modelAttribute.getType(), metaPrimitive, enumerations);

				// Stored as declared on this object only; subclasses receive it in
				// initializeMetaObjectsInheritance.
				metaObject.addDeclaredPrimitive(metaPrimitive);
			}
		}
	}

	/**
	 * Adds the system primitives directly to their objects and returns the system associations,
	 * which create registers with their end objects and passes into the Scheme.
	 */
	private List<MetaAssociation> initializeDefaultAttributes(Map<String, MetaObject> metaObjects) {
		List<MetaAssociation> formattingAssociations = new ArrayList<>();

		for (MetaObject metaObject : metaObjects.values()) {
			String superName = metaObject.getSuperName();
			// A null or empty super name marks a root object; only roots receive the system
			// members below.
			boolean hasSuperObject = (superName != null && !superName.equals(""));

			// System.Session always ends up with a LastActionExecution DateTime primitive; if the
			// model already declares one, nothing is added, so there is never a second one.
			if (metaObject.getName().equals("System.Session")) {
				boolean hasPrimitive = metaObject.getDeclaredMetaPrimitives().stream().anyMatch(primitive -> primitive.getName().equals("LastActionExecution"));
				if (!hasPrimitive) {
					MetaPrimitive lastActionExecution = new MetaPrimitive(projectModelStore);
					// The GUID is derived from the member name and the entity's data-storage GUID,
					// so it is the same on every run for the same entity.
					lastActionExecution.setModelGUID(NameSpaceUuid.nameUuidFromString("LastActionExecution", metaObject.getModelEntity().getDataStorageGuid()));
					lastActionExecution.setLocalizeDate(false);
					lastActionExecution.setParent(metaObject);
					lastActionExecution.setName("LastActionExecution");
					lastActionExecution.setType(PrimitiveType.DateTime);
					lastActionExecution.setVirtual(false);
					lastActionExecution.setDefaultValue("");
					lastActionExecution.setValueType(ValueType.StoredValue);
					metaObject.addDeclaredPrimitive(lastActionExecution);
				}
			}

			// Subclasses skip this block and get the owner, changedBy, date and version members of
			// their root through inheritance, so each system member is declared once per
			// hierarchy.
			if (!hasSuperObject) {
				if (metaObject.hasOwnerAttr()) {
					// Reference from the object to System.User; System.User must be among the meta
					// objects, since initializeParentChildAssociations calls a method on the child
					// end.
					MetaAssociation owner = new MetaAssociation(configuration);
					owner.setModelGUID(NameSpaceUuid.nameUuidFromString("System.owner", metaObject.getModelEntity().getDataStorageGuid()));
					owner.setParent(metaObject);
					owner.setChild(metaObjects.get("System.User"));
					owner.setName("System.owner");
					owner.setType(AssociationType.REFERENCE);
					owner.setOwner(AssociationOwner.DEFAULT);
					owner.setDeleteBehaviourChild(DeleteBehaviourChild.DELETECHILDBUTKEEPPARENTS);
					owner.setDeleteBehaviourParent(DeleteBehaviourParent.DELETEPARENTBUTKEEPCHILDS);
					// Empty message keys: no delete behaviour here needs an error message.
					owner.setI18NDeleteBehaviourChildMessageKey("");
					owner.setI18NDeleteBehaviourParentMessageKey("");
					formattingAssociations.add(owner);
				}
				if (metaObject.hasChangedByAttr()) {
					MetaAssociation changedBy = new MetaAssociation(configuration);
					changedBy.setModelGUID(NameSpaceUuid.nameUuidFromString("System.changedBy", metaObject.getModelEntity().getDataStorageGuid()));
					changedBy.setParent(metaObject);
					changedBy.setChild(metaObjects.get("System.User"));
					changedBy.setName("System.changedBy");
					changedBy.setType(AssociationType.REFERENCE);
					changedBy.setOwner(AssociationOwner.DEFAULT);
					changedBy.setDeleteBehaviourChild(DeleteBehaviourChild.DELETECHILDBUTKEEPPARENTS);
					changedBy.setDeleteBehaviourParent(DeleteBehaviourParent.DELETEPARENTBUTKEEPCHILDS);
					changedBy.setI18NDeleteBehaviourChildMessageKey("");
					changedBy.setI18NDeleteBehaviourParentMessageKey("");
					formattingAssociations.add(changedBy);
				}
				if (metaObject.hasChangedDateAttr()) {
					MetaPrimitive changedDate = new MetaPrimitive(projectModelStore);
					changedDate.setModelGUID(NameSpaceUuid.nameUuidFromString("changedDate", metaObject.getModelEntity().getDataStorageGuid()));
					// Unlike LastActionExecution, the system date primitives are localized.
					changedDate.setLocalizeDate(true);
					changedDate.setParent(metaObject);
					changedDate.setName("changedDate");
					changedDate.setType(PrimitiveType.DateTime);
					changedDate.setVirtual(false);
					changedDate.setDefaultValue("");
					changedDate.setValueType(ValueType.StoredValue);
					metaObject.addDeclaredPrimitive(changedDate);
				}
				if (metaObject.hasCreatedDateAttr()) {
					MetaPrimitive createdDate = new MetaPrimitive(projectModelStore);
					createdDate.setModelGUID(NameSpaceUuid.nameUuidFromString("createdDate", metaObject.getModelEntity().getDataStorageGuid()));
					createdDate.setLocalizeDate(true);
					createdDate.setParent(metaObject);
					createdDate.setName("createdDate");
					createdDate.setType(PrimitiveType.DateTime);
					createdDate.setVirtual(false);
					createdDate.setDefaultValue("");
					createdDate.setValueType(ValueType.StoredValue);
					metaObject.addDeclaredPrimitive(createdDate);
				}
				// The version primitive is added only to persistable roots, and only while the
				// project setting for optimistic locking is on.
				if (metaObject.isPersistable() && getProjectModelStore().getProjectSettings().getModelSettings().enableDataStorageOptimisticLocking()) {
					MetaPrimitive versionNumber = new MetaPrimitive(projectModelStore);
					versionNumber.setModelGUID(NameSpaceUuid.nameUuidFromString("MxObjectVersion", metaObject.getModelEntity().getDataStorageGuid()));
					versionNumber.setParent(metaObject);
					versionNumber.setName("MxObjectVersion");
					versionNumber.setType(PrimitiveType.Long);
					versionNumber.setVirtual(false);
					// New objects start at version 1.
					versionNumber.setDefaultValue("1");
					versionNumber.setValueType(ValueType.StoredValue);										
					metaObject.addDeclaredPrimitive(versionNumber);
				}
			}
		}
		return formattingAssociations;
	}

	/**
	 * For each meta object, builds its indexes from the model entity of the same name, resolving
	 * each indexed attribute to a primitive of that object.
	 */
	private void initializeIndices(Map<String, ModelEntity> modelEntities, Map<String, MetaObject> metaObjects) {
		for (MetaObject metaObject : metaObjects.values()) {
			ModelEntity modelEntity = modelEntities.get(metaObject.getName());
			List<ModelIndex> indexes = modelEntity.getIndexes();
			for (ModelIndex index : indexes) {
				MetaObjectIndex metaObjectIndex = new MetaObjectIndex();
				metaObjectIndex.setModelGUID(index.getDataStorageGuid());

				List<ModelIndexedAttribute> attrs = index.getAttributes();
				for (ModelIndexedAttribute modelIndexedAttribute : attrs) {
					String attrName = determineAttributeName(modelIndexedAttribute);
					// Column order follows the model's attribute list; the sort direction comes
					// from each entry.
					metaObjectIndex.addAttribute(metaObject.getMetaPrimitive(attrName), modelIndexedAttribute.getAscending());
				}

				// An entity without indexes adds nothing here.
				metaObject.addIndex(metaObjectIndex);
			}
		}
	}

	/**
	 * System date indexes name the primitives added by initializeDefaultAttributes; normal entries
	 * use the modelled attribute's name.
	 */
	private String determineAttributeName(ModelIndexedAttribute modelIndexedAttribute) {
		switch (modelIndexedAttribute.getType()) {
		case CREATEDDATE:
			return "createdDate";
		case CHANGEDDATE:
			return "changedDate";
		case NORMAL:
			ModelAttribute modelAttribute = modelIndexedAttribute.getAttribute();
			return modelAttribute.getName();
		default:
			// Any other index attribute type stops scheme creation.
			throw new RuntimeException("Unsupported case statement: " + modelIndexedAttribute.getType());
		}
	}

	/**
	 * Converts each modelled association into a MetaAssociation, translating owner, type and both
	 * delete behaviours; any value outside the handled cases throws a CoreRuntimeException naming
	 * the association.
	 */
	private List<MetaAssociation> initializeAssociations(Map<String, MetaObject> metaObjects) {
		List<MetaAssociation> associations = new ArrayList<>();

		for (ModelAssociation modelAssociation : getComponentModelStore().getModelerAssociations().values()) {
			MetaAssociation association = new MetaAssociation(configuration);
			association.setModelGUID(modelAssociation.getDataStorageGuid());
			// Ends are looked up by qualified name in the meta-object map.
			association.setChild(metaObjects.get(modelAssociation.getChild().getQualifiedName()));
			association.setName(modelAssociation.getQualifiedName());
			switch (modelAssociation.getOwner()) {
			case DEFAULT:
				association.setOwner(AssociationOwner.DEFAULT);
				break;
			case BOTH:
				association.setOwner(AssociationOwner.BOTH);
				break;
			default:
				throw new CoreRuntimeException("Unknown owner type '" + modelAssociation.getOwner()
						+ "' for association '" + modelAssociation.getQualifiedName() + "'");
			}
			switch (modelAssociation.getType()) {
			case REFERENCE:
				association.setType(AssociationType.REFERENCE);
				break;
			case REFERENCESET:
				association.setType(AssociationType.REFERENCESET);
				break;
			default:
				throw new CoreRuntimeException("Unknown association type '" + modelAssociation.getType()
						+ "' for association '" + modelAssociation.getQualifiedName() + "'");
			}
			association.setParent(metaObjects.get(modelAssociation.getParent().getQualifiedName()));
			switch (modelAssociation.getDeleteBehavior().getChildDeleteBehavior()) {
			case DELETEMEANDREFERENCES:
				// Model and runtime names differ: DELETEMEANDREFERENCES on the child side means
				// deleting the child deletes its parents too.
				association.setDeleteBehaviourChild(DeleteBehaviourChild.DELETECHILDANDPARENTSASWELL);
				break;
			case DELETEMEBUTKEEPREFERENCES:
				association.setDeleteBehaviourChild(DeleteBehaviourChild.DELETECHILDBUTKEEPPARENTS);
				break;
			case DELETEMEIFNOREFERENCES:
				association.setDeleteBehaviourChild(DeleteBehaviourChild.DELETECHILDONLYIFITHASNOPARENTS);
				// Only the delete-only-if-unreferenced behaviour can refuse a delete, so only it
				// carries an error message key, stored as the message id string.
				association.setI18NDeleteBehaviourChildMessageKey(String.valueOf(modelAssociation.getDeleteBehavior()
						.getChildErrorMessage().getId()));
				break;
			default:
				throw new CoreRuntimeException("Unknown delete behavior '" + modelAssociation.getDeleteBehavior().getChildDeleteBehavior()
						+ "' for association '" + modelAssociation.getQualifiedName() + "'");
			}
			switch (modelAssociation.getDeleteBehavior().getParentDeleteBehavior()) {
			case DELETEMEANDREFERENCES:
				association.setDeleteBehaviourParent(DeleteBehaviourParent.DELETEPARENTANDCHILDSASWELL);
				break;
			case DELETEMEBUTKEEPREFERENCES:
				association.setDeleteBehaviourParent(DeleteBehaviourParent.DELETEPARENTBUTKEEPCHILDS);
				break;
			case DELETEMEIFNOREFERENCES:
				association.setDeleteBehaviourParent(DeleteBehaviourParent.DELETEPARENTONLYIFITHASNOCHILDS);
				// Same rule on the parent side: the message key is set only for the
				// delete-only-if-no-children case.
				association.setI18NDeleteBehaviourParentMessageKey(String.valueOf(modelAssociation.getDeleteBehavior()
						.getParentErrorMessage().getId()));
				break;
			default:
				throw new CoreRuntimeException("Unknown delete behavior '" + modelAssociation.getDeleteBehavior().getParentDeleteBehavior()
						+ "' for association '" + modelAssociation.getQualifiedName() + "'");
			}
			associations.add(association);
		}
		return associations;
	}

	/**
	 * Registers each association as declared on its parent and child objects; the copy to
	 * subclasses happens later.
	 */
	private void initializeParentChildAssociations(List<MetaAssociation> associations) {
		for (MetaAssociation association : associations) {
			association.getParent().addDeclaredMetaAssociationParent(association);
			association.getChild().addDeclaredMetaAssociationChild(association);
			// With BOTH ownership the child end also owns the association, so it is recorded as a
			// parent-side association there as well.
			if (association.getOwner() == AssociationOwner.BOTH) {
				association.getChild().addDeclaredMetaAssociationParent(association);
			}
		}
	}

	/**
	 * Walks each object's generalization chain, nearest ancestor first, storing the name list in
	 * the result and the object list on the MetaObject. Example: A extends B extends C gives A→[B,
	 * C], B→[C], C→[].
	 */
	private Map<String, List<String>> initializeSuperNames(Map<String, MetaObject> metaObjects) {
		// map from <entityName, hierarchy of inheritance>
		Map<String, List<String>> superNames = new HashMap<>();
		for (MetaObject entity : metaObjects.values()) {
			List<String> superNameList = new ArrayList<>();
			List<MetaObject> superObjectList = new ArrayList<>();
			String superName = entity.getSuperName();
			//iterate all the hierarchy of inheritance
            while (superName != null && !"".equals(superName)) {
                MetaObject superObject = metaObjects.get(superName);
                // A super name with no meta object ends the walk, so the list holds only the
                // ancestors found before it.
                if (superObject == null) {
                    break;
                } else {
                    superNameList.add(superName);
                    superObjectList.add(superObject);
                    superName = superObject.getSuperName();
                }
            }

            superNames.put(entity.getName(), superNameList);
			entity.setSuperObjects(superObjectList);
			if (superObjectList.size() > 0) {
				// The first list entry is the direct super object; roots keep no super object.
				entity.setSuperObject(superObjectList.get(0));
			}
		}
		return superNames;
	}

	/**
	 * Inverts the ancestor lists: an object's sub-names are all objects listing it as an ancestor,
	 * so descendants at every depth are included. With A extends B extends C, C gets [A, B] in map
	 * iteration order.
	 */
	private Map<String, List<String>> initializeSubNames(Map<String, MetaObject> metaObjects, Map<String, List<String>> superNames) {
		Map<String, List<String>> result = new HashMap<>();
		for (MetaObject metaObject : metaObjects.values()) {
			List<String> subNameList = new ArrayList<>();
			List<MetaObject> subObjectList = new ArrayList<>();
			for (MetaObject temp : metaObjects.values()) {
				// Every object has a superNames entry, since initializeSuperNames puts one for
				// each, so this get never returns null.
				if (superNames.get(temp.getName()).contains(metaObject.getName())) {
					subNameList.add(temp.getName());
					subObjectList.add(temp);
				}
			}
			result.put(metaObject.getName(), subNameList);
			metaObject.setSubObjects(subObjectList);
		}
		return result;
	}

	/**
	 * Copies each ancestor's declared primitives and declared parent and child associations into
	 * the object's inherited collections; an object without ancestors gains nothing.
	 */
	private void initializeMetaObjectsInheritance(Map<String, MetaObject> metaObjects) {
		// Process inheritance
		for (MetaObject metaObject : metaObjects.values()) {
			for (MetaObject superObject : metaObject.getSuperObjects()) {
				for (MetaPrimitive metaAttr : superObject.getDeclaredMetaPrimitives()) {
					metaObject.addPrimitive(metaAttr);
				}
				for (MetaAssociation associationChild : superObject.getDeclaredMetaAssociationsChild()) {
					metaObject.addMetaAssociationChild(associationChild);
				}
				for (MetaAssociation associationParent : superObject.getDeclaredMetaAssociationsParent()) {
					metaObject.addMetaAssociationParent(associationParent);
				}
			}
		}
	}

    /**
     * Attaches validation rules to each meta object, including rules declared on its model
     * supertypes, so a subtype enforces its ancestors' rules against its own primitives.
     */
    private void initializeDataValidation(Map<String, MetaObject> metaObjects) {
        for (Entry<String, MetaObject> metaObjectEntry : metaObjects.entrySet()) {
            // The meta-object map is keyed by qualified name, the same key the model entity map
            // uses.
            ModelEntity modelEntity = getComponentModelStore().getModelEntities()
				.get(metaObjectEntry.getKey());
            MetaObject metaObject = metaObjectEntry.getValue();

            ModelEntity nextModelEntity = modelEntity;
            while (nextModelEntity != null) {
                for (ModelValidationRule modelValidationRule : nextModelEntity
					.getValidationRules()) {
                    String errorMsgKey = String
						.valueOf(modelValidationRule.getErrorMessage().getId());

                    // Extract attribute name without object name
                    String attributeID = StringUtils
						.substringAfterLast(modelValidationRule.getAttribute(), ".");

                    // create runs this after initializeMetaObjectsInheritance, so the lookup
                    // happens once the inherited members have been added.
                    MetaPrimitive primitive = metaObject.getMetaPrimitive(attributeID);

                    DataValidation dataValidation;
                    if (modelValidationRule.getRuleInfo() instanceof ModelEqualsToRuleInfo) {
                        ModelEqualsToRuleInfo ruleInfo = ((ModelEqualsToRuleInfo) modelValidationRule
							.getRuleInfo());
                        // The compare target is either a literal or another attribute, chosen by
                        // the model's use-value flag.
                        dataValidation = new EqualsToValidation(primitive, errorMsgKey,
                            ruleInfo.getUseValue()
                                ? new FixedValue(ruleInfo.getEqualsToValue())
                                : new AttributeValue(ruleInfo.getEqualsToAttribute()));
                    } else if (modelValidationRule.getRuleInfo() instanceof ModelMaxLengthRuleInfo) {
                        ModelMaxLengthRuleInfo modelMaxLengthRuleInfo = ((ModelMaxLengthRuleInfo) modelValidationRule
							.getRuleInfo());
                        dataValidation = new LengthValidation(primitive, errorMsgKey,
							modelMaxLengthRuleInfo.getMaxLength());
                    } else if (modelValidationRule.getRuleInfo() instanceof ModelRangeRuleInfo) {
                        ModelRangeRuleInfo ruleInfo = ((ModelRangeRuleInfo) modelValidationRule
							.getRuleInfo());
                        // Each bound is chosen independently: a literal when its use flag is set,
                        // otherwise an attribute. The range type is passed through unchanged.
                        dataValidation = new RangeValidation(primitive, errorMsgKey, ruleInfo.getUseMinValue() ? new FixedValue(ruleInfo.getMinValue()) : new AttributeValue(ruleInfo.getMinAttribute()), ruleInfo.getUseMaxValue() ? new FixedValue(ruleInfo.getMaxValue()) : new AttributeValue(ruleInfo.getMaxAttribute()), ruleInfo.getTypeOfRange());
                    } else if (modelValidationRule.getRuleInfo() instanceof ModelRegExRuleInfo) {
                        ModelRegExRuleInfo ruleInfo = ((ModelRegExRuleInfo) modelValidationRule
							.getRuleInfo());
                        // The rule refers to a regular expression by name; its pattern text is
                        // looked up in the component store.
                        ModelRegularExpression modelRegularExpression = getComponentModelStore()
							.getRegexs()
							.get(ruleInfo.getRegularExpression());
                        String regularExpression = modelRegularExpression.getRegEx();
                        dataValidation = new RegExValidation(primitive, errorMsgKey,
							regularExpression);
                    } else if (modelValidationRule.getRuleInfo() instanceof ModelRequiredRuleInfo) {
                        dataValidation = new RequiredValidation(primitive, errorMsgKey);
                    } else if (modelValidationRule.getRuleInfo() instanceof ModelUniqueRuleInfo) {
                        dataValidation = new UniqueValidation(primitive, errorMsgKey);
                    } else {
                        // An unknown rule kind stops scheme creation with the rule class name.
                        throw new RuntimeException(
							"Specified data validation rule not supported: " + modelValidationRule
								.getRuleInfo().getClass().getName());
                    }

                    metaObject.addDataValidation(dataValidation);
                }

                // Moves to the model supertype by its generalization name; the loop ends when that
                // lookup returns null.
                nextModelEntity = getComponentModelStore().getModelEntities()
					.get(nextModelEntity.getGeneralization().getGeneralization());
            }
        }
    }

	/**
	 * Builds access rules for each meta object, then links rules whose XPath constraints match on
	 * leaf objects.
	 */
	private void initializeSecurity(Map<String, MetaObject> metaObjects) {
		for (Entry<String, MetaObject> metaObjectEntry : metaObjects.entrySet()) {
			ModelEntity modelEntity = getComponentModelStore().getModelEntities().get(metaObjectEntry.getKey());
			MetaObject metaObject = metaObjectEntry.getValue();

			List<ModelAccessRule> modelAccessRules = modelEntity.getAccessRules();

			// Only the strictest security level uses the modelled access rules; any other level
			// gives every role full access.
			if (getProjectModelStore().getSecurity().getSecurityLevel() == ModelSecurityLevel.CHECKEVERYTHING) {
				initializeMetaObjectAccesses(metaObject, modelAccessRules);

				// Applies to System.User and its subclasses; the user-manager rules below are
				// added to each of them.
				if (metaObject.isSubClassOf(metaObjects.get("System.User"))) {
					// For the user add Security Access rights which the user
					// always must have
					if (!"System.User".equals(metaObject.getName())) {
						ModelEntity userEntity = getComponentModelStore().getModelEntities().get("System.User");
						// Copies System.User's first access rule; System.User must have at least
						// one access rule here, or the get fails.
						ModelAccessRule modelUserAccessRule = userEntity.getAccessRules().get(0);
						MetaObjectAccess objectAcces = new MetaObjectAccess(modelUserAccessRule.getId(), modelUserAccessRule.getAllowCreate(), modelUserAccessRule.getAllowDelete(), modelUserAccessRule.getXPathConstraint(), modelUserAccessRule.getAllowedUserRoles());
						addSystemRights(metaObject, objectAcces);
						addUserSecurity(objectAcces, false);
						metaObject.addMetaObjectAccess(objectAcces);
					}

					// Add user manager security
					addUserManagerAccessRights(metaObject);
				}
			} else {
				addFullObjectAccess(metaObject);
			}
		}

		// Second pass: only leaf objects, those with no sub objects, have their accesses linked.
		for (MetaObject mo : metaObjects.values()) {
			if (mo.getSubObjects().size() > 0) {
				continue; // Not a leaf element ignore
			}

			// Collects the leaf's own accesses and those of every ancestor, walking the direct
			// super-object chain.
			List<MetaObjectAccess> allRelatedAccess = new ArrayList<>(mo.getMetaObjectAccesses());
			MetaObject pO = mo;
			while ((pO = pO.getSuperObject()) != null) {
				allRelatedAccess.addAll(pO.getMetaObjectAccesses());
			}

			// Accesses with blank constraints are left out of the comparison.
			List<MetaObjectAccess> metaObjectAccesses = filterOnConstraints(allRelatedAccess);
			// Link accesses whose XPath constraints are equal regardless of sequence
			for (int i = 0; i < metaObjectAccesses.size(); i++) {
				MetaObjectAccess oMoA = metaObjectAccesses.get(i);
				// The outer constraint is parsed once and reused against every later access.
				MxPathConstraint oAST1 = MxPathASTBuilder.buildMxPathConstraintAST(oMoA.getXpathConstraint());

				for (int j = i+1; j < metaObjectAccesses.size(); j++) {
					MetaObjectAccess iMoA = metaObjectAccesses.get(j);
					MxPathConstraint iAST = MxPathASTBuilder.buildMxPathConstraintAST(iMoA.getXpathConstraint());
					if (iAST.equalsIgnoreSequence(oAST1)) {
						oMoA.addMetaObjectAccessWithSameXPathConstraint(iMoA.getId());
						iMoA.addMetaObjectAccessWithSameXPathConstraint(oMoA.getId());
					}
				}
			}
		}
	}

	/**
	 * Keeps accesses whose XPath constraint is not null, empty or whitespace-only, in their
	 * original order.
	 */
	private List<MetaObjectAccess> filterOnConstraints(List<MetaObjectAccess> code) {
		List<MetaObjectAccess> result = Lists.newArrayListWithCapacity(code.size());
		for (MetaObjectAccess ma : code) {
			if (StringUtils.isNotBlank(ma.getXpathConstraint())) {
				result.add(ma);
			}
		}
		return result;
	}

	/**
	 * Creates one MetaObjectAccess per modelled access rule and adds it to the object, carrying
	 * the rule's id, create and delete flags, constraint and roles.
	 */
	private void initializeMetaObjectAccesses(MetaObject metaObject, List<ModelAccessRule> modelAccessRules) {
		for (ModelAccessRule modelAccessRule : modelAccessRules) {
			// Create MetaObjectAccess with default rights passed on
			MetaObjectAccess objectAcces = new MetaObjectAccess(
					modelAccessRule.getId(),
					modelAccessRule.getAllowCreate(),
					modelAccessRule.getAllowDelete(),
					modelAccessRule.getXPathConstraint(),
					modelAccessRule.getAllowedUserRoles());

			// Every access reads the system members this object has, whatever the rule lists.
			addSystemRights(metaObject, objectAcces);

			// For System.User the fixed self-access lists replace the rule's member accesses.
			if (metaObject.getName().equals("System.User")) {
				addUserSecurity(objectAcces, false);
			} else {
				// Fill ReadAccess and WriteAccess with the members defined for
				// this access rule
				for (ModelMemberAccess modelMemberAccess : modelAccessRule.getMemberAccesses()) {
					String memberName;
					// A member access names either an attribute path, reduced to the attribute
					// name, or an association; an empty attribute means the association field is
					// used.
					if (!"".equals(modelMemberAccess.getAttribute())) {
						memberName = Paths.getAttributeName(modelMemberAccess.getAttribute());
					} else {
						memberName = modelMemberAccess.getAssociation();
					}
					// Rights other than read-only or read-write add nothing, so that member stays
					// inaccessible under this rule.
					if (modelMemberAccess.getAccessRights() == ModelMemberAccessRights.READONLY) {
						objectAcces.addReadAccessMember(memberName);
					} else if (modelMemberAccess.getAccessRights() == ModelMemberAccessRights.READWRITE) {
						objectAcces.addReadAccessMember(memberName);
						objectAcces.addWriteAccessMember(memberName);
					}
				}
			}

			metaObject.addMetaObjectAccess(objectAcces);
		}
	}

	/**
	 * Used when security is not at the strictest level: one access for all project roles with no
	 * constraint.
	 */
	private void addFullObjectAccess(MetaObject metaObject) {
		boolean isFullyAccessibleRemote = metaObject.isRemote();

		// Give all user roles access to every member; remote objects only get
		// write access to their local-to-remote associations
		MetaObjectAccess adminAccess = new MetaObjectAccess(
				UUID.randomUUID(),
				!isFullyAccessibleRemote,
				!isFullyAccessibleRemote,
				"",
				Lists.newArrayList(getProjectModelStore().getUserRoles().keySet()));
		// Runs after inheritance, so inherited primitives are included; remote objects get
		// read-only primitives.
		for (MetaPrimitive primitive : metaObject.getMetaPrimitives()) {
			adminAccess.addReadAccessMember(primitive.getName());
			if (!isFullyAccessibleRemote) {
				adminAccess.addWriteAccessMember(primitive.getName());
			}
		}
		for (MetaAssociation parentAssociation : metaObject.getMetaAssociationsParent()) {
			adminAccess.addReadAccessMember(parentAssociation.getName());
			// A parent association stays writable on a remote object only when it points from
			// local to remote.
			if (!isFullyAccessibleRemote || parentAssociation.isLocalToRemote()) {
				adminAccess.addWriteAccessMember(parentAssociation.getName());
			}
		}
		metaObject.addMetaObjectAccess(adminAccess);
	}

	/**
	 * Grants read, never write, on each system member the object has.
	 */
	private void addSystemRights(MetaObject metaObject, MetaObjectAccess objectAcces) {
		if (metaObject.hasOwnerAttr()) {
			objectAcces.addReadAccessMember("System.owner");
		}
		if (metaObject.hasChangedByAttr()) {
			objectAcces.addReadAccessMember("System.changedBy");
		}
		if (metaObject.hasCreatedDateAttr()) {
			objectAcces.addReadAccessMember("createdDate");
		}
		if (metaObject.hasChangedDateAttr()) {
			objectAcces.addReadAccessMember("changedDate");
		}
	}

	/**
	 * Adds two constrained accesses to a user type: one for roles that manage only users with
	 * grantable roles, one for roles that also manage users without roles.
	 */
	private void addUserManagerAccessRights(MetaObject user) {
		// Add user manager accesses, constrained to users whose roles are
		// grantable by the current user
		Map<String, ModelUserRole> userRoles = getProjectModelStore().getUserRoles();
		List<String> normalRoleNames = Lists.newArrayList();
		List<String> userManagerRoleNames = Lists.newArrayList();

		for (ModelUserRole userRole : userRoles.values()) {
			String roleName = userRole.getName();
			// Roles that may manage users without roles go to the second list; every other role
			// goes to the first.
			if (userRole.getManageUsersWithoutRoles()) {
				userManagerRoleNames.add(roleName);
			} else {
				normalRoleNames.add(roleName);
			}
		}
		String userRolesClass = "System.UserRole";
		// True when at least one of the target user's roles can be granted by the current user,
		// found by reversing the grantable-roles association.
		String isGrantableCondition = "System.UserRoles/" + userRolesClass + "/System.grantableRoles[reversed()]/" + userRolesClass
				+ "/System.UserRoles = '[%CurrentUser%]'";
		// True when the target user holds no role the current user cannot grant; a user with no
		// roles satisfies it.
		String noUnGrantableRoles = "not(System.UserRoles/" + userRolesClass
				+ "[not(System.grantableRoles[reversed()]/" + userRolesClass
				+ "/System.UserRoles = '[%CurrentUser%]')])";
		// Normal managers need both conditions, so users without roles are excluded; user-manager
		// roles get only the second.
		String completeCondition = isGrantableCondition + " and " + noUnGrantableRoles;
		addMetaObjectAccessToUser(user, completeCondition, normalRoleNames);
		addMetaObjectAccessToUser(user, noUnGrantableRoles, userManagerRoleNames);
	}

	private void addMetaObjectAccessToUser(MetaObject user, String constraint, List<String> xPathRoleList) {
		// An empty role list adds no access.
		if (!xPathRoleList.isEmpty()) {
			MetaObjectAccess metaObjectAccessForMetaObject = new MetaObjectAccess(UUID.randomUUID(), false, false,
					"[" + constraint + "]",
					xPathRoleList);
			addUserSecurity(metaObjectAccessForMetaObject, true);
			user.addMetaObjectAccess(metaObjectAccessForMetaObject);
		}
	}

	/**
	 * Chooses the user-manager lists, which include roles and password, or the self-access lists,
	 * and adds them as read and write members.
	 */
	private void addUserSecurity(MetaObjectAccess objectAccess, boolean includeUserRolesAndPassword) {
		// Add read all attributes
		for (String attr : includeUserRolesAndPassword ? UserPermissions.userManagerReadAccess : UserPermissions.selfReadAccess) {
			objectAccess.addReadAccessMember(attr);
		}

		for (String attr : includeUserRolesAndPassword ? UserPermissions.userManagerWriteAccess : UserPermissions.selfWriteAccess) {
			objectAccess.addWriteAccessMember(attr);
		}
	}

	/**
	 * Builds one prototype instance per meta object, keyed by the meta object's name.
	 */
	private Map<String, DravivoObject> initializeObjectInstances(Map<String, MetaObject> metaObjects, LocalComponent localComponent) {
		Map<String, DravivoObject> result = new HashMap<>(metaObjects.size());
		for (MetaObject metaObject : metaObjects.values()) {
			DravivoObject instance = createInstance(metaObject, localComponent);
			result.put(metaObject.getName(), instance);
		}
		return result;
	}

	/**
	 * Creates a new instance of a {@link DravivoObject}
	 * {@link DravivoObjectMember} within the object is recursively created
	 * 
	 * @param meta
	 *            Meta object defining the object
	 * @return A new DravivoObject
	 */
	protected DravivoObject createInstance(MetaObject meta, LocalComponent localComponent) {
		if (meta == null) {
			throw new IllegalArgumentException("Meta object should not be null");
		}

		Map<String, DravivoObjectMember<?>> members = new HashMap<>();
		// The empty map is handed to the constructor and filled afterwards, so members can be
		// given the finished object as their parent.
		DravivoObject dravivoObject = new DravivoObjectImpl(meta, members, localComponent);
		createMembers(meta, dravivoObject, members);
		dravivoObject.setHasOwnerAttribute(meta.hasOwnerAttr());
		dravivoObject.setHasChangedByAttribute(meta.hasChangedByAttr());
		dravivoObject.setHasChangedDateAttribute(meta.hasChangedDateAttr());
		dravivoObject.setHasCreatedDateAttribute(meta.hasCreatedDateAttr());
		return dravivoObject;
	}

	/**
	 * Fills the member map with primitives first, then parent-side and child-side associations; a
	 * later put with the same name replaces an earlier one.
	 */
	private void createMembers(MetaObject meta, DravivoObject dravivoObject,
							   Map<String, DravivoObjectMember<?>> members) {
		for (MetaPrimitive attr : meta.getMetaPrimitives()) {
			DravivoObjectMember<?> primitiveMember = createPrimitive(attr, dravivoObject);
			members.put(attr.getName(), primitiveMember);
		}
		for (MetaAssociation assoc : meta.getMetaAssociationsParent()) {
			DravivoObjectMember<?> assocPC = createAssociationParentChild(assoc, dravivoObject);
			members.put(assoc.getName(), assocPC);
		}
		for (MetaAssociation assoc : meta.getMetaAssociationsChild()) {
			DravivoObjectMember<?> assocCP = createAssociationChildParent(assoc, dravivoObject);
			// Child-side members exist only for associations owned by both ends;
			// createAssociationChildParent returns null otherwise.
			if (assocCP != null)
				members.put(assoc.getName(), assocCP);
		}
	}

	/**
	 * Creates the member through which the owning object refers to the other end, naming the child
	 * object as target.
	 */
	private DravivoObjectMember<?> createAssociationParentChild(MetaAssociation assoc, DravivoObject dravivoObject) {
		if (assoc == null) {
			throw new IllegalArgumentException("Association should not be null");
		}
		if (assoc.getType() == null) {
			throw new IllegalArgumentException("Association type should not be null");
		}
		DravivoObjectMember<?> assocPC;

		switch (assoc.getType()) {
		case REFERENCE:
			// The last argument is whether both ends own the association.
			assocPC = new DravivoObjectReferenceImpl(getLogManager().getLogNode("ObjectManagement"),
					assoc.getName(), assoc.getChild().getName(),
					assoc.getOwner() == AssociationOwner.BOTH);
			break;
		case REFERENCESET:
			assocPC = new DravivoObjectReferenceSetImpl(getLogManager(), assoc, assoc.getChild().getName());
			break;
		default:
			throw new CoreRuntimeException("Unknown association type '" + assoc.getType() + "' for association '"
					+ assoc.getName() + "'");
		}
		assocPC.setParentObject(dravivoObject);
		return assocPC;
	}

	/**
	 * Creates the reverse member on the child object, targeting the parent; DEFAULT ownership
	 * returns null.
	 */
	private DravivoObjectMember<?> createAssociationChildParent(MetaAssociation assoc, DravivoObject dravivoObject) {
		if (assoc == null) {
			throw new IllegalArgumentException("Association should not be null");
		}
		if (assoc.getType() == null) {
			throw new IllegalArgumentException("Association type should not be null");
		}
		DravivoObjectMember<?> assocCP = null;

		switch (assoc.getOwner()) {
		case DEFAULT:
			// Do not add reference, since Parent is not the owner of this
			// association
			break;
		case BOTH:
			switch (assoc.getType()) {
			case REFERENCE:
				// Inside the BOTH case this flag is always true.
				assocCP = new DravivoObjectReferenceImpl(getLogManager().getLogNode("ObjectManagement"),
						assoc.getName(), assoc.getParent().getName(),
						assoc.getOwner() == AssociationOwner.BOTH);
				break;
			case REFERENCESET:
				assocCP = new DravivoObjectReferenceSetImpl(getLogManager(), assoc,
						assoc.getParent().getName());
				break;
			default:
				throw new CoreRuntimeException("Unknown association type '" + assoc.getType() + "' for association '"
						+ assoc.getName() + "'");
			}
			break;
		default:
			throw new CoreRuntimeException("Unknown owner type '" + assoc.getOwner() + "' for association '"
					+ assoc.getName() + "'");
		}

		if (assocCP != null)
			assocCP.setParentObject(dravivoObject);

		return assocCP;
	}

	/**
	 * Creates the member through the registry and, for stored values, applies the default to it by
	 * primitive type.
	 */
	private DravivoObjectMember<?> createPrimitive(MetaPrimitive metaPrimitive, DravivoObject dravivoObject) {
		DravivoObjectMember<?> dravivoObjectMember = createDravivoObjectMember(metaPrimitive, dravivoObject);

		IMetaPrimitive.PrimitiveType type = metaPrimitive.getType();
		String defaultValue = metaPrimitive.getDefaultValue();
		boolean hasStoredValue = metaPrimitive.getValueType() == IMetaPrimitive.ValueType.StoredValue;
		// Calculated and mapped values get no default here, nor do stored defaults that contain
		// "[%".
		if (hasStoredValue && !defaultValue.contains("[%")) // Default values
															// containing a
															// microflow call are
															// not handled here
		{
			// Parse the default value as a date
			if (type == IMetaPrimitive.PrimitiveType.DateTime
					&& !"".equals(defaultValue)) {
				DateFormat df = null;
				// The format is picked by length: 19 characters include seconds, 16 stop at
				// minutes, 10 are date only. Any other length leaves no format and no initial
				// value, without an error.
				if (defaultValue.length() == 19)	// Default value with time
					df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				else if (defaultValue.length() == 16) // Date with
														// HH:mm precision
					df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				else if (defaultValue.length() == 10) // Default value without
														// time
					df = new SimpleDateFormat("yyyy-MM-dd");

				try {
					if (df != null) {
						// The default is read as UTC, so the resulting Date does not depend on the
						// server's time zone.
						df.setTimeZone(TimeZoneUtil.getUTCTimeZone());
						// The cast below requires the registry to create a DravivoDateTimeImpl for
						// DateTime primitives.
						Date startTime = df.parse(defaultValue);
						((DravivoDateTimeImpl) dravivoObjectMember).setInitialValue(startTime);
					}
				} catch (ParseException e) {
					// A default of a matching length that does not parse stops scheme creation.
					throw new CoreRuntimeException("Failed to parse date default value '" + defaultValue + "'", e);
				}
			} else if (IMetaPrimitive.PrimitiveType.String.equals(type) && "".equals(defaultValue)) {
				// An empty string default means no value
				dravivoObjectMember.setInitialValue(null);
			} else if (IMetaPrimitive.PrimitiveType.Binary.equals(type)) {
				// Binary members get no default value
			} else if (IMetaPrimitive.PrimitiveType.HashString.equals(type) && !"".equals(defaultValue)) {
				((DravivoHashStringImpl) dravivoObjectMember).setInitialValue(defaultValue);
			} else if (!IMetaPrimitive.PrimitiveType.HashString.equals(type)
					&& !IMetaPrimitive.PrimitiveType.AutoNumber.equals(type)) {
				dravivoObjectMember.parseInitialValueFromString(defaultValue);
			}
		}
		return dravivoObjectMember;
	}

	/**
	 * The registry picks the member class for the primitive; the parent object is set before
	 * returning.
	 */
	private DravivoObjectMember<?> createDravivoObjectMember(MetaPrimitive metaPrimitive, DravivoObject dravivoObject) {
		DravivoObjectMember<?> dravivoObjectMember = metaPrimitiveRegistry.createDravivoObjectMember(metaPrimitive);
		dravivoObjectMember.setParentObject(dravivoObject);
		return dravivoObjectMember;
	}

	/**
	 * Only entities without a generalization that declare a key get remote primary-key primitives;
	 * all others are left unchanged.
	 */
	private void addRemoteAttributePrimaryKeys(ModelEntity modelEntity, MetaObject metaObject, Map<String, MetaEnumeration> enumerations) {
		if (modelEntity.getGeneralization() instanceof ModelNoGeneralization) {
			ModelEntityKey key = ((ModelNoGeneralization) modelEntity.getGeneralization()).getKey();
			if (key != null) {
                List<IMetaPrimitive> keys = key.getParts().stream()
					.map(e -> toMetaPrimitive(modelEntity, e, enumerations)).collect(Collectors.toList());
                metaObject.setRemotePrimaryKeyAttributes(keys);
			}
		}
	}

	private IMetaPrimitive toMetaPrimitive(ModelEntity modelEntity, ModelEntityKeyPart modelEntityKeyPart, Map<String, MetaEnumeration> enumerations) {
		MetaPrimitive metaPrimitive = new MetaPrimitive(projectModelStore);
		// The GUID comes from the key part's name and the entity id, so it is the same on every
		// run.
		metaPrimitive.setModelGUID(NameSpaceUuid.nameUuidFromString(modelEntityKeyPart.getName(), modelEntity.getId()));
		metaPrimitive.setName(modelEntityKeyPart.getName());
		translateAndSetType(modelEntityKeyPart.getType(), metaPrimitive, enumerations);
		return metaPrimitive;
	}

	/**
	 * Sets the primitive type from the model attribute type; a type matching no branch leaves the
	 * primitive's type unchanged.
	 */
	private void translateAndSetType(ModelAttributeType type, MetaPrimitive metaPrimitive, Map<String, MetaEnumeration> enumerations) {
		if (type instanceof ModelAutoNumberAttributeType) {
			metaPrimitive.setType(IMetaPrimitive.PrimitiveType.AutoNumber);
		} else if (type instanceof ModelBinaryAttributeType) {
			metaPrimitive.setType(IMetaPrimitive.PrimitiveType.Binary);
		} else if (type instanceof ModelBooleanAttributeType) {
			metaPrimitive.setType(IMetaPrimitive.PrimitiveType.Boolean);
		} else if (type instanceof ModelDateTimeAttributeType) {
			metaPrimitive.setType(IMetaPrimitive.PrimitiveType.DateTime);
			// Only DateTime attributes carry the localize flag from the model.
			metaPrimitive.setLocalizeDate(((ModelDateTimeAttributeType) type).getLocalizeDate());
		} else if (type instanceof ModelEnumerationAttributeType) {
			metaPrimitive.setType(IMetaPrimitive.PrimitiveType.Enum);
			String enumName = ((ModelEnumerationAttributeType) type).getEnumeration();
			// An empty enumeration name leaves no enumeration set; a name missing from the map
			// sets null.
			if (!enumName.isEmpty()) {
				metaPrimitive.setEnumeration(enumerations.get(enumName));
			}
		} else if (type instanceof ModelDecimalAttributeType) {
			metaPrimitive.setType(IMetaPrimitive.PrimitiveType.Decimal);
		} else if (type instanceof ModelIntegerAttributeType) {
			metaPrimitive.setType(IMetaPrimitive.PrimitiveType.Integer);
		} else if (type instanceof ModelLongAttributeType) {
			metaPrimitive.setType(IMetaPrimitive.PrimitiveType.Long);
		} else if (type instanceof ModelStringAttributeType) {
			metaPrimitive.setType(IMetaPrimitive.PrimitiveType.String);
			// Replaces the provisional length of 200 set in initializeAttributes with the modelled
			// string length.
			metaPrimitive.setLength(((ModelStringAttributeType) type).getLength());
		} else if (type instanceof ModelHashedStringAttributeType) {
			metaPrimitive.setType(IMetaPrimitive.PrimitiveType.HashString);
		}
	}
	
}
