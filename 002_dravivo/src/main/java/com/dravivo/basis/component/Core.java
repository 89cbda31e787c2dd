/*
 * Implements the component's core services: meta-model lookups, object creation, the commit and
 * delete paths, XPath retrieval, microflow and Java action calls, tokens, texts and file
 * documents. Retrieval builds an XPathTextGetRequest, sends it with retrieveOQLDataTable, and
 * turns the rows into objects with toObjects and setStoredValue; delete and retrieveByPath reuse
 * that path to find associated objects. Members that build or send requests obtain the bus through
 * connectionBus(), and bus failures are rethrown as CoreRuntimeException carrying their message.
 * The file document processor is made once, lazily, under this object's lock.
 */
package com.dravivo.basis.component;

import com.dravivo.basis.action.Context;
import com.dravivo.basis.connectionbus.data.DataTable;
import com.dravivo.basis.connectionbus.requests.ResultType;
import com.dravivo.basis.connectionbus.requests.RetrievalSchema;
import com.dravivo.basis.connectionbus.requests.types.GetRequest;
import com.dravivo.basis.connectionbus.requests.types.OQLTextGetRequest;
import com.dravivo.basis.connectionbus.requests.types.XPathTextGetRequest;
import com.dravivo.basis.actionmanagement.MicroflowCallBuilderImpl;
import com.dravivo.basis.actionmanagement.MicroflowStructure;
import com.dravivo.basis.actionmanagement.UserActionCallBuilder;
import com.dravivo.basis.connectionbus.ConnectionBusException;
import com.dravivo.basis.connectionbus.data.DataTable;
import com.dravivo.basis.connectionbus.data.DataRow;
import com.dravivo.basis.objectmanagement.DravivoObject;
import com.dravivo.basis.objectmanagement.DravivoObjectMember;
import com.dravivo.basis.objectmanagement.member.DravivoObjectReferenceImpl;
import com.dravivo.basis.objectmanagement.member.DravivoObjectReferenceSetImpl;
import com.dravivo.basis.objectmanagement.meta.metamodel.MetaAssociation;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IParameterMap;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression.SortDirection;
import java.util.ArrayList;
import com.dravivo.basis.connectionbus.requests.RetrievalSchema;
import com.dravivo.basis.connectionbus.requests.StoreType;
import com.dravivo.basis.connectionbus.requests.types.GetRequest;
import com.dravivo.basis.connectionbus.requests.types.OQLTextGetRequest;
import com.dravivo.basis.connectionbus.requests.types.XPathTextGetRequest;
import com.dravivo.basis.objectmanagement.DravivoIdentifier;
import com.dravivo.basis.objectmanagement.DravivoObjectImpl;
import com.dravivo.basis.objectmanagement.meta.metamodel.MetaObject;
import com.dravivo.basis.objectmanagement.meta.metamodel.MetaPrimitive;
import com.dravivo.connectionbus.ConnectionBusConstants;
import com.dravivo.connectionbus.ConnectionBusImpl;
import com.dravivo.connectionbus.store.ObjectStoreRequest;
import com.dravivo.basis.session.SessionFactory;
import com.dravivo.basis.session.User;
import com.dravivo.basis.session.UserSession;
import com.dravivo.filedocumentprocessor.FileDocumentProcessor;
import com.dravivo.filedocumentprocessor.internal.FileDocumentProcessorImpl;
import com.dravivo.storage.StorageService;
import com.dravivo.basis.util.DataType;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.actionmanagement.CoreAction;
import com.dravivo.core.conf.Configuration;
import com.dravivo.core.objectmanagement.SecurityRuntimeException;
import com.dravivo.logging.ILogNode;
import com.dravivo.model.microflows.ModelMicroflowParameter;
import com.dravivo.model.security.ModelSecurityLevel;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDataType;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.ILanguage;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;
import com.dravivo.systemwideinterfaces.core.UserException;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation.DeleteBehaviourChild;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation.DeleteBehaviourParent;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import scala.concurrent.Future;
import scala.concurrent.Promise;

/**
 * The core of a component over its meta model and its microflow engine. Data access (retrieving,
 * committing and deleting objects, file contents) goes through the connection bus that the runtime
 * starts; without it, those members report that.
 */
public class Core implements InternalCore {
	private final LocalComponent component;
	/**
	 * Made on first use by fileDocuments and read only through that method, under its lock.
	 */
	private FileDocumentProcessor fileDocumentProcessor;
	/**
	 * A cached pool of daemon threads named Microflow used by executeAsyncScala; threads are added
	 * as needed, so concurrent calls are not queued, and as daemons they do not keep the JVM
	 * running.
	 */
	private final ExecutorService asyncExecutor = Executors.newCachedThreadPool(runnable -> {
		Thread thread = new Thread(runnable, "Microflow");
		thread.setDaemon(true);
		return thread;
	});

	public Core(LocalComponent component) {
		this.component = component;
	}

	@Override
	public ILogNode getLogger(String name) {
		return component.runtime().getLogManager().getLogNode(name);
	}

	@Override
	public Configuration getConfiguration() {
		return component.configuration();
	}

	@Override
	public IContext createSystemContext() {
		// Each call makes a new system session and returns that session's sudo context.
		return SessionFactory.createSystemSession(component).createSudoContext();
	}

	@Override
	public IDravivoIdentifier createDravivoIdentifier(long id) {
		// The number is passed as decimal text, so 42 becomes the identifier "42".
		return new DravivoIdentifier(component, Long.toString(id));
	}

	@Override
	public IDravivoIdentifier createDravivoIdentifier(String id) {
		return new DravivoIdentifier(component, id);
	}

	@Override
	public IMetaObject getMetaObject(String name) {
		return component.schemeManager().getMetaObject(name);
	}

	@Override
	public Collection<? extends IMetaObject> getMetaObjects() {
		return component.schemeManager().getScheme().getMetaObjects().values();
	}

	@Override
	public Collection<? extends IMetaAssociation> getMetaAssociations() {
		return component.schemeManager().getScheme().getAssociations();
	}

	@Override
	public boolean isSubClassOf(String superClass, String type) {
		// Mind the order: the second argument is the type being tested and the first is the
		// supposed superclass, so isSubClassOf("System.FileDocument", t) asks whether t is a file
		// document.
		return getMetaObject(type).isSubClassOf(getMetaObject(superClass));
	}

	@Override
	public IDravivoObject instantiate(IContext context, String objectType) {
		// The object is made before the create right is checked, so a refused call throws after
		// instantiating the object but never returns it.
		DravivoObject object = component.schemeManager().getInstance(context, objectType);
		checkRight(context, object.getMetaObject().hasCreateRights(context), "Creating", objectType);
		return object;
	}

	/**
	 * Under CHECKEVERYTHING a context that is not sudo creates and deletes only where its roles may.
	 */
	private void checkRight(IContext context, boolean allowed, String action, String objectType) {
		// The right arrives already evaluated, so the caller computes it even for sudo contexts;
		// all three conditions must hold for this to throw.
		if (!allowed && !context.isSudo() && component.projectStore().getSecurity().getSecurityLevel() == ModelSecurityLevel.CHECKEVERYTHING) {
			throw new SecurityRuntimeException(action + " object of type '" + objectType + "' is not allowed");
		}
	}

	@Override
	public IDataType createDataType(String type) {
		return new DataType(component, type);
	}

	@Override
	public Map<String, IDataType> getInputParameters(String microflowName) {
		// LinkedHashMap keeps the parameters in the model's order, the same order in which
		// executeAsyncScala binds positional arguments.
		Map<String, IDataType> parameters = new LinkedHashMap<>();
		for (ModelMicroflowParameter parameter : component.microflowEngine().getMicroflowStructure(microflowName).getInputParameters()) {
			parameters.put(parameter.getName(), createDataType(parameter.getType()));
		}
		return parameters;
	}

	@Override
	public <R> MicroflowCallBuilderImpl<R> microflowCall(String microflowName) {
		// A fresh builder on each call, so parameters and the transaction flag never carry over
		// between calls.
		return new MicroflowCallBuilderImpl<>(component.microflowEngine(), microflowName);
	}

	@Override
	public UserActionCallBuilder userActionCall(String javaActionName) {
		return new UserActionCallBuilder(component, javaActionName);
	}

	@Override
	public Future<Object> executeAsyncScala(IContext context, String microflowName, Object[] arguments) {
		// Looked up here so that an unknown microflow fails in the caller's thread, before
		// anything is queued.
		MicroflowStructure microflow = component.microflowEngine().getMicroflowStructure(microflowName);
		List<ModelMicroflowParameter> inputs = microflow.getInputParameters();
		Map<String, Object> parameters = new HashMap<>();
		// Arguments bind by position and extra ones are dropped; with fewer arguments than
		// parameters, the engine's check fails inside the task and the future fails with that
		// CoreRuntimeException. Example: parameters (a, b) with arguments [1, 2, 3] give {a=1,
		// b=2}.
		for (int i = 0; i < Math.min(arguments.length, inputs.size()); i++) {
			parameters.put(inputs.get(i).getName(), arguments[i]);
		}
		Promise<Object> promise = Promise.apply();
		// Any throwable, errors included, completes the promise as a failure instead of escaping
		// the pool thread.
		asyncExecutor.execute(() -> {
			try {
				promise.success(component.microflowEngine().execute(context, microflowName, parameters));
			} catch (Throwable t) {
				promise.failure(t);
			}
		});
		return promise.future();
	}

	@Override
	public <R> R runAction(CoreAction<R> action) {
		IContext context = action.getContext();
		try {
			// A Context runs the action its own way. For other contexts the action stays pushed
			// while execute runs and is popped even when it throws, so the stack stays balanced.
			if (context instanceof Context) {
				return ((Context) context).run(action);
			}
			context.getActionStack().push(action);
			try {
				return action.execute();
			} finally {
				context.getActionStack().pop();
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new CoreRuntimeException("An error occurred while executing the action " + action.getMetaInfo(), e);
		}
	}

	/**
	 * The text is given back as it is, but for the tokens [%CurrentDateTime%] and [%CurrentUser%]
	 * (the user object of the context's session, null without one).
	 */
	@Override
	public Object resolveTokens(IContext context, String text) {
		// A token is recognised only as the whole text, never inside longer text.
		if ("[%CurrentDateTime%]".equals(text)) {
			// A new Calendar in the default time zone and locale, holding the time of the call.
			return Calendar.getInstance();
		}
		if ("[%CurrentUser%]".equals(text)) {
			User user = context.getSession() instanceof UserSession ? ((UserSession) context.getSession()).getUser(context) : null;
			return user == null ? null : user.getDravivoObject();
		}
		// Any other whole-text [%...%] form is refused, so a misspelt token fails instead of being
		// used literally; a null text falls through and is returned as null.
		if (text != null && text.startsWith("[%") && text.endsWith("%]")) {
			throw new CoreRuntimeException("Unknown token " + text);
		}
		return text;
	}

	@Override
	public String getInternationalizedString(IContext context, String key, Object... args) {
		// The context is not consulted; every caller gets the project's default language code.
		return getInternationalizedString(component.projectStore().defaultLanguage(), key, args);
	}

	/**
	 * The project's system text of the key, with the arguments in place of {0}, {1}, ...; the key
	 * itself where the project has no such text. The project's texts are those of its default
	 * language.
	 */
	@Override
	public String getInternationalizedString(String languageCode, String key, Object... args) {
		String text = component.projectStore().getSystemTextKeyMapping().getOrDefault(key, key);
		// MessageFormat runs only when there are arguments, so a text without them keeps its
		// quotes and braces as written. Example: the text "{0} items" with the argument 3 gives "3
		// items".
		return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
	}

	@Override
	public Locale getLocale(IContext context) {
		// Underscore codes become BCP 47 tags: "en_US" turns into "en-US", the locale for English
		// in the United States.
		return Locale.forLanguageTag(component.projectStore().defaultLanguage().replace('_', '-'));
	}

	/**
	 * The language of the context's user, else the project's default language.
	 */
	@Override
	public ILanguage getLanguage(IContext context) {
		if (context.getSession() instanceof UserSession) {
			return ((UserSession) context.getSession()).getUser(context).getLanguage();
		}
		return component.languages().getLanguage(component.projectStore().defaultLanguage());
	}

	/**
	 * An object without id is created with a new identifier of its entity; one with an id is
	 * updated.
	 */
	@Override
	public void commit(IContext context, IDravivoObject object) {
		commitWithoutEvents(context, object);
	}

	@Override
	public void commitWithoutEvents(IContext context, IDravivoObject object) {
		// The id alone decides between create and update, so an object that has an id is always
		// updated.
		StoreType type = object.getId() == null ? StoreType.CREATE : StoreType.UPDATE;
		if (type == StoreType.CREATE) {
			MetaObject metaObject = component.schemeManager().getMetaObject(object.getType());
			((DravivoObjectImpl) object).setId(new DravivoIdentifier(newIdentifier(metaObject.getId()), object.getType()));
			for (MetaPrimitive primitive : metaObject.getMetaPrimitives()) {
				// Only autonumbers that are still null get filled, so a value set by the caller is
				// kept; each one takes one value from its sequence.
				if (primitive.getType() == IMetaPrimitive.PrimitiveType.AutoNumber && object.getValue(context, primitive.getName()) == null) {
					((DravivoObjectImpl) object).<DravivoObjectMember<Long>>getMember(context, primitive.getName()).setInitialValue(nextAutoNumber(context, primitive));
				}
			}
		}
		// A store failure throws here, before the version and the original values are touched.
		store(context, type, object);
		// The stored version went up by one with the update; the object now holds what is stored.
		DravivoObjectImpl stored = (DravivoObjectImpl) object;
		// This applies only when the bus enables optimistic locking and the entity has the version
		// member. With version 3 before the update, the object then holds 4; a null version stays
		// null.
		if (type == StoreType.UPDATE && connectionBus().getConfig().enableOptimisticLocking()
				&& stored.getMetaObject().getMetaPrimitive(ConnectionBusConstants.OPTIMISTIC_LOCK_VERSION) != null) {
			Long version = stored.<DravivoObjectMember<Long>>getMember(context, ConnectionBusConstants.OPTIMISTIC_LOCK_VERSION).getValue(context);
			stored.<DravivoObjectMember<Long>>getMember(context, ConnectionBusConstants.OPTIMISTIC_LOCK_VERSION).setInitialValue(version == null ? null : version + 1);
		}
		// Runs for both creates and updates, and only after the store has succeeded.
		stored.getMembers(context).values().forEach(member -> member.setOriginalValue());
	}

	/**
	 * The next value of the autonumber's sequence, that of the entity declaring it.
	 */
	private Long nextAutoNumber(IContext context, MetaPrimitive primitive) {
		try {
			// The value is read from the first row's first column and narrowed with longValue; bus
			// failures become CoreRuntimeException.
			DataTable table = connectionBus().doRequest(context,
					connectionBus().createAutoNumberNextValueGetRequest(primitive.getParent().getName(), primitive.getName())).get();
			return ((Number) table.getRows().get(0).getValue(context, 0)).longValue();
		} catch (ConnectionBusException e) {
			throw new CoreRuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Applies the delete behaviours of the objects' associations first: an association that may
	 * only be deleted without associated objects refuses with its message; one that deletes them
	 * as well deletes them after the objects. The stored contents of file documents are deleted
	 * last.
	 */
	@Override
	public void delete(IContext context, IDravivoObject... objects) {
		// Every right is checked before any association is read or anything is stored, so one
		// refused object stops the whole call.
		Set<IDravivoIdentifier> deleted = new HashSet<>();
		for (IDravivoObject object : objects) {
			deleted.add(object.getId());
			checkRight(context, ((DravivoObject) object).getMetaObject().hasDeleteRightsIgnoringXPath(context), "Deleting", object.getType());
		}
		// Keyed by id, so an object reached through several objects or associations is collected
		// once; the map keeps the order in which they were found.
		Map<IDravivoIdentifier, IDravivoObject> cascade = new LinkedHashMap<>();
		for (IDravivoObject object : objects) {
			MetaObject metaObject = component.schemeManager().getMetaObject(object.getType());
			// Each object is tested against every association in the scheme, on both sides; an
			// entity that is both parent and child of one association runs both tests.
			for (MetaAssociation association : component.schemeManager().getScheme().getAssociations()) {
				if (metaObject.isSubClassOf(association.getParent().getName())
						&& association.getDeleteBehaviourParent() != DeleteBehaviourParent.DELETEPARENTBUTKEEPCHILDS) {
					List<IDravivoObject> children = retrieveByPath(context, object, association.getName(), association.getChild().getName(), false);
					// Associations that allow deletion only without children throw before anything
					// is stored, using the text of their message key; for them a match never
					// reaches cascade, because the list is empty.
					if (!children.isEmpty() && association.getDeleteBehaviourParent() == DeleteBehaviourParent.DELETEPARENTONLYIFITHASNOCHILDS) {
						throw new UserException(UserException.ExceptionCategory.Custom,
								getInternationalizedString(context, association.getDeleteBehaviourParentMessageKey()));
					}
					children.forEach(child -> cascade.put(child.getId(), child));
				}
				if (metaObject.isSubClassOf(association.getChild().getName())
						&& association.getDeleteBehaviourChild() != DeleteBehaviourChild.DELETECHILDBUTKEEPPARENTS) {
					List<IDravivoObject> parents = retrieveByPath(context, object, association.getName(), association.getParent().getName(), true);
					if (!parents.isEmpty() && association.getDeleteBehaviourChild() == DeleteBehaviourChild.DELETECHILDONLYIFITHASNOPARENTS) {
						throw new UserException(UserException.ExceptionCategory.Custom,
								getInternationalizedString(context, association.getDeleteBehaviourChildMessageKey()));
					}
					parents.forEach(parent -> cascade.put(parent.getId(), parent));
				}
			}
		}
		// A single delete request for all the given objects, sent only after every check above has
		// passed.
		store(context, StoreType.DELETE, objects);
		// Drops the objects just deleted, such as one found through its own self association, so
		// the recursion never deletes them twice. Example: deleting an order whose lines are
		// deleted with it collects two lines, stores the order's delete, then calls delete on the
		// lines, which checks their rights and associations in turn.
		cascade.keySet().removeAll(deleted);
		if (!cascade.isEmpty()) {
			delete(context, cascade.values().toArray(new IDravivoObject[0]));
		}
		// Each level deletes the file contents of its own objects only after its cascade, so an
		// exception earlier in the call leaves those contents in place.
		for (IDravivoObject object : objects) {
			if (isSubClassOf("System.FileDocument", object.getType())) {
				fileDocuments().deleteFile(context, object);
			}
		}
	}

	@Override
	public long newIdentifier(short entityId) {
		return connectionBus().newIdentifier(entityId);
	}

	/**
	 * A request for rows (ResultType.RAW); a caller that wants entities sets ENTITY.
	 */
	@Override
	public OQLTextGetRequest createOQLTextGetRequest() {
		OQLTextGetRequest request = connectionBus().createOQLTextGetRequest();
		request.setResultType(ResultType.RAW);
		return request;
	}

	@Override
	public XPathTextGetRequest createXPathTextGetRequest() {
		return connectionBus().createXPathTextGetRequest();
	}

	@Override
	public RetrievalSchema createRetrievalSchema() {
		return connectionBus().createRetrievalSchema();
	}

	@Override
	public DataTable retrieveOQLDataTable(IContext context, GetRequest request) {
		try {
			// getOrElse gives null when the bus returns no table; toObjects and
			// retrieveXPathQueryAggregate treat null as having no rows.
			return connectionBus().doRequest(context, request).getOrElse(() -> null);
		} catch (ConnectionBusException e) {
			throw new CoreRuntimeException(e.getMessage(), e);
		}
	}

	private void store(IContext context, StoreType type, IDravivoObject... objects) {
		// All objects go into one request of a single store type.
		ObjectStoreRequest request = (ObjectStoreRequest) connectionBus().createStoreRequest(type);
		for (IDravivoObject object : objects) {
			request.addObject(object);
		}
		try {
			connectionBus().doRequest(context, request);
		} catch (ConnectionBusException e) {
			throw new CoreRuntimeException(e.getMessage(), e);
		}
	}

	private ConnectionBusImpl connectionBus() {
		// The bus is read on every call, so one started later is picked up; until then each data
		// member fails with the needsConnectionBus message.
		ConnectionBusImpl connectionBus = component.runtime().getConnectionBus();
		if (connectionBus == null) {
			throw needsConnectionBus("Data access");
		}
		return connectionBus;
	}

	@Override
	public XPathQuery createXPathQuery(String xpath) {
		// Belongs to this query alone; setting a name again replaces its value, and LinkedHashMap
		// keeps the order in which names were first set.
		Map<String, Object> variables = new LinkedHashMap<>();
		return new XPathQuery() {
			@Override
			public XPathQuery setVariable(String name, Object value) {
				// An object stands for its identifier (the session manager passes the user object).
				variables.put(name, value instanceof IDravivoObject ? ((IDravivoObject) value).getId() : value);
				return this;
			}

			@Override
			public List<IDravivoObject> execute(IContext context) {
				// Each run uses a fresh retrieval schema, without the paging, sorting or depth
				// that retrieveXPathQuery sets.
				return retrieveXPath(context, xpath, variables, createRetrievalSchema());
			}
		};
	}

	@Override
	public IDravivoObject retrieveId(IContext context, IDravivoIdentifier id) {
		// For an id of type Module.Order the query is //Module.Order[id = $id]; the first object
		// is returned, or null when none is found.
		List<IDravivoObject> objects = createXPathQuery("//" + id.getObjectType() + "[id = $id]").setVariable("id", id).execute(context);
		return objects.isEmpty() ? null : objects.get(0);
	}

	@Override
	public List<IDravivoObject> retrieveIdList(IContext context, List<IDravivoIdentifier> ids) {
		List<IDravivoObject> objects = new ArrayList<>();
		// One query is run per id. Ids that are not found are skipped, so the result can be
		// shorter than the input, and a repeated id yields its object twice.
		for (IDravivoIdentifier id : ids) {
			IDravivoObject object = retrieveId(context, id);
			if (object != null) {
				objects.add(object);
			}
		}
		return objects;
	}

	/**
	 * A sort direction starting with "desc" sorts descending; an amount or offset of zero or less
	 * does not limit.
	 */
	@Override
	public List<IDravivoObject> retrieveXPathQuery(IContext context, String xpath, int amount, int offset,
			Map<String, String> sort, int depth) {
		RetrievalSchema schema = createRetrievalSchema();
		// Example: an amount of -5 becomes 0, while an offset of 20 stays 20.
		schema.setAmount(Math.max(amount, 0));
		schema.setOffset(Math.max(offset, 0));
		schema.setAssociationDepth(depth);
		if (sort != null) {
			// The check is case-insensitive on the start: "DESC" and "descending" sort descending,
			// and null, "asc" or anything else sort ascending. Expressions are added in the map's
			// iteration order.
			sort.forEach((member, direction) -> schema.addSortExpression(member,
					direction != null && direction.toLowerCase(Locale.ROOT).startsWith("desc") ? SortDirection.DESC : SortDirection.ASC));
		}
		return retrieveXPath(context, xpath, Map.of(), schema);
	}

	@Override
	public List<IDravivoObject> retrieveXPathQuery(IContext context, String xpath, int amount, int offset,
			Map<String, String> sort) {
		// Passes 0 as the association depth.
		return retrieveXPathQuery(context, xpath, amount, offset, sort, 0);
	}

	/**
	 * The value of an XPath with an aggregate function, such as count(//Module.Entity).
	 */
	@Override
	public long retrieveXPathQueryAggregate(IContext context, String xpath) {
		XPathTextGetRequest request = createXPathTextGetRequest();
		request.setQuery(xpath);
		DataTable table = retrieveOQLDataTable(context, request);
		// No table, no rows or a null value gives 0; a count read as any Number is narrowed with
		// longValue, which drops any fraction.
		Object value = table == null || table.getRowCount() == 0 ? null : table.getRows().get(0).getValue(context, 0);
		return value == null ? 0L : ((Number) value).longValue();
	}

	/**
	 * The objects the association of the given name leads to from the object, on either side.
	 */
	@Override
	public List<IDravivoObject> retrieveByPath(IContext context, IDravivoObject object, String path) {
		MetaObject metaObject = component.schemeManager().getMetaObject(object.getType());
		// The parent side is tried first, where the target is the child and reverse is false. Only
		// when the entity is not the association's parent is the child side used, with reverse
		// true and the parent as target. For an association of an entity with itself, the parent
		// side always wins.
		MetaAssociation association = metaObject.getMetaAssociationParent(path);
		boolean reverse = association == null;
		if (reverse) {
			association = metaObject.getMetaAssociationChild(path);
		}
		if (association == null) {
			throw new CoreRuntimeException("Entity '" + object.getType() + "' has no association '" + path + "'");
		}
		return retrieveByPath(context, object, path, (reverse ? association.getParent() : association.getChild()).getName(), reverse);
	}

	@Override
	public List<IDravivoObject> retrieveByPath(IContext context, IDravivoObject object, String path, String targetType,
			boolean reverse) {
		// Only an association of an entity with itself needs its direction said: from its child to
		// its parent is the XPath's own direction, so the parent's children need reversed().
		MetaObject metaObject = component.schemeManager().getMetaObject(object.getType());
		// Self means the entity is on both sides of the association. Example: for Module.Node with
		// the self association Module.Node_Parent, the query
		// //Module.Node[Module.Node_Parent[reversed()] = $id] finds a node's children, and the
		// same query without reversed() finds its parent.
		boolean self = metaObject.getMetaAssociationParent(path) != null && metaObject.getMetaAssociationChild(path) != null;
		return createXPathQuery("//" + targetType + "[" + path + (self && !reverse ? "[reversed()]" : "") + " = $id]")
				.setVariable("id", object.getId()).execute(context);
	}

	private List<IDravivoObject> retrieveXPath(IContext context, String xpath, Map<String, Object> variables, RetrievalSchema schema) {
		XPathTextGetRequest request = createXPathTextGetRequest();
		request.setQuery(xpath);
		// A parameter map is made only when there are variables, so retrieveXPathQuery sends its
		// query without one.
		if (!variables.isEmpty()) {
			IParameterMap parameters = request.createParameterMap();
			variables.forEach(parameters::put);
			request.setParameters(parameters);
		}
		request.setRetrievalSchema(schema);
		return toObjects(context, retrieveOQLDataTable(context, request));
	}

	/**
	 * One object per data row, of the row's own entity, holding the row's values as stored; a
	 * member whose column may not be read stays empty. The members' access comes from the scheme
	 * when they are first read.
	 */
	private List<IDravivoObject> toObjects(IContext context, DataTable table) {
		List<IDravivoObject> objects = new ArrayList<>();
		// A null table, which retrieveOQLDataTable gives when there is no result, becomes an empty
		// list.
		if (table == null) {
			return objects;
		}
		for (DataRow row : table.getRows()) {
			// Aggregate rows carry no object and are skipped.
			if (row.isAggregateRow()) {
				continue;
			}
			String type = row.entityName();
			DravivoObjectImpl object = (DravivoObjectImpl) component.schemeManager().getInstance(context, type);
			// The row's primary key, which may be any Number, becomes the long value of the
			// identifier.
			object.setId(new DravivoIdentifier(((Number) row.getPrimaryKeyValue()).longValue(), type));
			for (DravivoObjectMember<?> member : object.getMembers(context).values()) {
				// Members that have no column in the row, and virtual members, keep the values
				// that instantiation gave them.
				if (!row.hasColumn(member.getName()) || member.isVirtual()) {
					continue;
				}
				int index = row.getColumnIndex(member.getName());
				if (row.hasReadAccess(index)) {
					setStoredValue(member, row.getValue(context, index));
				}
			}
			objects.add(object);
		}
		return objects;
	}

	@SuppressWarnings("unchecked")
	private void setStoredValue(DravivoObjectMember<?> member, Object value) {
		if (member instanceof DravivoObjectReferenceImpl) {
			// A single reference may arrive as a list of ids, and only the first entry counts:
			// [42] gives the identifier 42 of the referred type, while an empty list or null gives
			// null.
			Object id = value instanceof List ? (((List<?>) value).isEmpty() ? null : ((List<?>) value).get(0)) : value;
			value = id == null ? null : new DravivoIdentifier(((Number) id).longValue(), ((DravivoObjectReferenceImpl) member).getReferredObjectType());
		} else if (member instanceof DravivoObjectReferenceSetImpl) {
			List<IDravivoIdentifier> ids = new ArrayList<>();
			// A null set becomes an empty list, never null, and each entry becomes an identifier
			// of the referred type.
			if (value != null) {
				for (Object id : (List<?>) value) {
					ids.add(new DravivoIdentifier(((Number) id).longValue(), ((DravivoObjectReferenceSetImpl) member).getReferredObjectType()));
				}
			}
			value = ids;
		}
		((DravivoObjectMember<Object>) member).setInitialValue(value);
	}

	@Override
	public InputStream getImage(IContext context, IDravivoObject image, boolean thumbnail) {
		return fileDocuments().getImage(context, image, thumbnail);
	}

	@Override
	public void storeFileDocumentContent(IContext context, IDravivoObject fileDocument, String name, InputStream content) {
		// The Name member is set on the object first, and storing the content is then left to the
		// processor.
		fileDocument.setValue(context, "Name", name);
		fileDocuments().storeFileDocument(context, fileDocument, content);
	}

	@Override
	public long getNumberConcurrentSessions() {
		// Counts the session manager's cached sessions at the moment of the call.
		return component.sessionManager().getCachedSessions().size();
	}

	@Override
	public synchronized FileDocumentProcessor fileDocuments() {
		// Made once under this method's lock, so concurrent first calls share one processor; its
		// storage is rooted at the configured uploaded-files path.
		if (fileDocumentProcessor == null) {
			com.dravivo.basis.conf.Configuration configuration = component.configuration();
			fileDocumentProcessor = new FileDocumentProcessorImpl(this, configuration,
					new StorageService(configuration.getUploadedFilesPath()), configuration);
		}
		return fileDocumentProcessor;
	}

	private static CoreRuntimeException needsConnectionBus(String member) {
		// Returned rather than thrown, so callers write throw needsConnectionBus(...) and the
		// compiler sees that branch end.
		return new CoreRuntimeException(member + " needs the connection bus, which is not started");
	}
}
