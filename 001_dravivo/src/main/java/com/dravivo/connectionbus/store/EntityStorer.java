/*
 * Runs one store request against the data store and manages the request's JDBC connection. store
 * dispatches object requests to create, update or delete handling and binary requests to a
 * single-column update. It then commits if the request carries a connection; on any failure
 * outside an execution-context transaction it rolls back, and in every case it clears and closes
 * the connection. Object batches are grouped by object type, each group becomes data tables
 * through a per-operation handler, and the must-use-transaction flag is raised when more than one
 * type or more than one table is involved.
 */
package com.dravivo.connectionbus.store;

import com.dravivo.basis.connectionbus.ConnectionBusException;
import com.dravivo.basis.connectionbus.requests.StoreType;
import com.dravivo.connectionbus.ConnectionBusConstants;
import com.dravivo.connectionbus.ConnectionBusImpl;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.data.InternalDataRow;
import com.dravivo.connectionbus.data.InternalDataTable;
import com.dravivo.connectionbus.data.InternalDataTableSchema;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaObject;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.store.update.UpdateHandlerImpl;
import com.dravivo.connectionbus.util.DataValidator;
import com.dravivo.connectionbus.util.MultiValueMap;
import com.dravivo.core.internal.ICore;
import com.dravivo.core.objectmanagement.member.DravivoDecimal;
import com.dravivo.datastorage.model.Model;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import scala.jdk.javaapi.OptionConverters;

public class EntityStorer {

	private final ILogNode logger;

	private final ConnectionBusImpl connectionBus;

	private final ICore core;

	/**
	 * Snapshot consulted by update handling; an object type missing from it makes the update fail.
	 */
	private final Model model;

	/**
	 * Constructor
	 *
	 * @param cb    ConnectionBusImpl
	 * @param model a snapshot of the Model
	 */
	public EntityStorer(ConnectionBusImpl cb, Model model) {
		this.connectionBus = cb;
		this.model = model;
		this.core = cb.getCore();
		this.logger = this.core.getLogger("ConnectionBus_Update");
	}

	/**
	 * The default store implementation.
	 */
	public void store(IContext context, InternalStoreRequest request) throws ConnectionBusException {

		// The commit is inside the try, so a failed commit, wrapped as
		// ConnectionBusRuntimeException, reaches the catch and takes the rollback path.
		try {
			if (request instanceof ObjectStoreRequest) {
				final ObjectStoreRequest objectStoreRequest = (ObjectStoreRequest) request;
				// Both log strings are built only at the matching level; the trace string lists
				// every object id, so its size grows with the batch.
				if (logger.isDebugEnabled()) {
					logger.debug("EntityStorer: Incoming StoreRequest: " + objectStoreRequest.toString());
				}
				if (logger.isTraceEnabled()) { // Slower execution
					logger.trace("EntityStorer: Incoming StoreRequest info: " + objectStoreRequest.toTraceString());
				}
				handleRequest(context, objectStoreRequest);
			} else if (request instanceof BinaryStoreRequest) {
				// Binary requests skip the request logging done for object requests.
				handleRequest((BinaryStoreRequest) request);
			}
			// Commits whenever the request holds a connection, without checking isInTransaction;
			// with no connection nothing is committed here.
			commitTransactionIfNeeded(request);
		} catch (Exception e) {
			// Rollback is skipped when the execution context is already in a transaction; either
			// way the original exception is rethrown, and a failing rollback is only logged so it
			// does not replace it.
			if (!request.getExecutionContext().isInTransaction()) {
				// this rollback is required for any exception regardless
				// of whether or not it is a ConnectionBusException
				executeIfRequestHasConnection(request, connection -> {
					try {
						connection.rollback();
					} catch (SQLException rollbackException) {
						logger.error("Error on rollback JDBC transaction.", rollbackException);
					}
				});
			}
			throw e;
		} finally {
			// Runs after commit, after rollback, and after a rethrow without rollback; the
			// connection is detached from the request before the data store closes it, so
			// getConnection on this request then returns null.
			executeIfRequestHasConnection(request, connection -> {
				// the connection is always closed,
				// because either the transaction has been committed or rolled back.
				request.setConnection(null);
				this.connectionBus.getDataStore().closeConnection(request.getExecutionContext().transactionContext(), connection);
			});

		}
	}

	/**
	 * A null connection means none was set, and the consumer is then not run.
	 */
	private void executeIfRequestHasConnection(InternalStoreRequest request, Consumer<Connection> consumer) {
		Optional.ofNullable(request.getConnection()).ifPresent(consumer);
	}

	private void commitTransactionIfNeeded(InternalStoreRequest request) {

		executeIfRequestHasConnection(request, connection -> {
			try {
				connection.commit();
			} catch (SQLException e) {
				throw new ConnectionBusRuntimeException(e);
			}
		});
	}

	/**
	 * Builds an uncached UPDATE schema on the parent object's table with the ID column and the
	 * named primitive's column, then stores a single row for the parent object.
	 */
	private void handleRequest(BinaryStoreRequest request) throws ConnectionBusException {

		final IDravivoObject parentObject = request.parentObject();

		final IMetaObject parentMeta = this.connectionBus.getDomainModelUtil().getPersistableMetaObject(parentObject.getType());

		final Mapper mapper = this.connectionBus.getDataStore().getMapper();
		final String tableName = mapper.getTableName(parentMeta);
		final String columnID = mapper.getColumnName(parentMeta.getModelGUID(), parentMeta.getName(), ConnectionBusConstants.ID);

		InternalDataTableSchema binaryDataTableSchema = new InternalDataTableSchema(tableName);
		binaryDataTableSchema.setMetaObjectName(parentMeta.getName());
		binaryDataTableSchema.addColumn(columnID, true);
		binaryDataTableSchema.addColumn(mapper.getColumnName(parentMeta.getMetaPrimitive(request.primitiveName())));

		InternalDataTable data = new InternalDataTable(binaryDataTableSchema, StoreType.UPDATE);

		final long id = parentObject.getId().toLong();

		InternalDataRow row = data.createRow();
		data.addRow(row);

		// Index order follows the schema: 0 is the ID column, 1 is the primitive column that
		// receives the stream.
		row.setValue(0, id);
		row.setValue(1, request.inputStream());

		this.connectionBus.getDataStore().store(request, Collections.singleton(data));
	}

	/**
	 * Handles the request.
	 */
	@SuppressWarnings("incomplete-switch")
	private void handleRequest(IContext context, ObjectStoreRequest request) throws ConnectionBusException {
		// A null or empty object list falls through to the data-table branch; with neither objects
		// nor a data table nothing is stored, yet store still commits any connection.
		List<IDravivoObject> objectList = request.getObjects();
		if (objectList != null && objectList.size() > 0) {
			switch (request.getStoreType()) {
			// Checks run with the caller's context while handlers get a sudo clone; create checks
			// every member, update only changed members, delete checks nothing.
			case CREATE:
				checkNewObjects(context, objectList);
				handleCreateRequest(context.createSudoClone(), request, objectList);
				break;
			case DELETE:
				handleDeleteRequest(context.createSudoClone(), request, objectList);
				break;
			case UPDATE:
				checkChangedObjects(context, objectList);
				handleUpdateRequest(context.createSudoClone(), request, objectList);
				break;
			case READ:
				throw new ConnectionBusRuntimeException("READ store type not allowed here.");
			}
		} else if (request.getDataTable() != null) {
			// A request carrying only a data table is rejected for every store type.
			switch (request.getStoreType()) {
			case CREATE:
				throw new UnsupportedOperationException();
			case DELETE:
				throw new UnsupportedOperationException();
			case UPDATE:
				throw new UnsupportedOperationException();
			case READ:
				throw new ConnectionBusRuntimeException("READ store type not allowed here.");
			}
		}
	}

	private void checkNewObjects(IContext context, List<IDravivoObject> objectList) {
		for (IDravivoObject dravivoObject : objectList) {
			Collection<? extends IDravivoObjectMember<?>> members = dravivoObject.getMembers(context).values();
			for (IDravivoObjectMember<?> member : members) {
				checkForOverflowingDecimalValue(context, member);
			}
		}
	}

	private void checkChangedObjects(IContext context, List<IDravivoObject> objectList) {
		for (IDravivoObject dravivoObject : objectList) {
			List<? extends IDravivoObjectMember<?>> changedMembers = dravivoObject.getChangedMembers(context);
			for (IDravivoObjectMember<?> changedMember : changedMembers) {
				checkForOverflowingDecimalValue(context, changedMember);
			}
		}
	}

	/**
	 * Null, virtual and non-decimal members are skipped, as are decimals whose value is null;
	 * otherwise the member's string form is parsed to BigDecimal and passed with the member name
	 * to DataValidator.
	 */
	private void checkForOverflowingDecimalValue(IContext context, IDravivoObjectMember<?> member) {
		if (member != null && !member.isVirtual() && member instanceof DravivoDecimal) {
			Object decimalValue = ((DravivoDecimal) member).getValue(context);
			if (decimalValue != null) {
				DataValidator.checkForOverflowingDecimalValue(member.getName(), new BigDecimal(((DravivoDecimal) member).parseValueToString(context)));
			}
		}
	}

	/**
	 * @param context an IContext
	 * @param objectList ArrayList
	 * @throws com.dravivo.basis.connectionbus.ConnectionBusException ConnectionBusException
	 */
	private void handleCreateRequest(IContext context, ObjectStoreRequest request, List<IDravivoObject> objectList) throws ConnectionBusException {
		// create object list for each table
		// determining which table data is stored in is based on the object type of
		// the object to be created.
		for (Map.Entry<String, Collection<IDravivoObject>> dravivoObjectsPerUpdateTableEntry : this.getObjectsPerTypeAndSetUseTransaction(request, objectList)) {
			// One CreateHandler and one store call per object type; an exception for one type
			// stops the loop before the remaining types.
			final IMetaObject metaObject = this.connectionBus.getDomainModelUtil().getPersistableMetaObject(dravivoObjectsPerUpdateTableEntry.getKey());
			final Collection<IDravivoObject> dravivoObjects = dravivoObjectsPerUpdateTableEntry.getValue();
			final CreateHandler createHandler = new CreateHandler(context, metaObject, dravivoObjects, this.connectionBus);
			final List<InternalDataTable> dataTables = createHandler.getCreateDataTables();

			storeDataSetInstance(request, dataTables);
		}
	}

	/**
	 * The method that kicks off the various individual update handlers.
	 */
	private void handleUpdateRequest(IContext context, ObjectStoreRequest request, List<IDravivoObject> objectList) throws ConnectionBusException {
		for (Map.Entry<String, Collection<IDravivoObject>> dravivoObjectsPerUpdateTableEntry : this.getObjectsPerTypeAndSetUseTransaction(request, objectList)) {
			// The key is the object type from the grouping below; a type absent from the model
			// snapshot fails with "Invalid entity type!" before any of its tables are built.
			final Model.ModelEntityType modelEntityType = OptionConverters.toJava(this.model.get(dravivoObjectsPerUpdateTableEntry.getKey()))
					.orElseThrow(() -> new ConnectionBusException("Invalid entity type!"));
			final Collection<IDravivoObject> dravivoObjects = dravivoObjectsPerUpdateTableEntry.getValue();
			final UpdateHandlerImpl updateHandler = new UpdateHandlerImpl(modelEntityType, dravivoObjects, this.connectionBus, context);
			final List<InternalDataTable> dataTables = updateHandler.generateTables();

			storeDataSetInstance(request, dataTables);
		}
	}

	/**
	 * Sends the delete statement to the database.
	 *
	 * @param context an IContext
	 * @param objectList ArrayList
	 */
	private void handleDeleteRequest(IContext context, ObjectStoreRequest request, List<IDravivoObject> objectList) throws ConnectionBusException {
		for (Map.Entry<String, Collection<IDravivoObject>> dravivoObjectsPerUpdateTableEntry : this.getObjectsPerTypeAndSetUseTransaction(request, objectList)) {
			// Each type's objects go to one DeleteHandler, whose tables cover the type, its super
			// objects and its associations.
			final IMetaObject metaObject = this.connectionBus.getDomainModelUtil().getPersistableMetaObject(dravivoObjectsPerUpdateTableEntry.getKey());
			final Collection<IDravivoObject> dravivoObjects = dravivoObjectsPerUpdateTableEntry.getValue();
			final DeleteHandler deleteHandler = new DeleteHandler(context, metaObject, (List<IDravivoObject>) dravivoObjects, this.connectionBus, this.core);
			final List<InternalDataTable> dataTables = deleteHandler.getDeleteDataTables();

			storeDataSetInstance(request, dataTables);
		}
	}

	/**
	 * Group {@code objectList} per object type, where key = mx-entity-type and value =
	 * dravivo objects of that type.
	 *
	 * <p>
	 * NOTE (!!!) if there are objects of more than one type, then set
	 * <code>ObjectStoreRequest.setMustUseTransaction(true)</code>.
	 * </p>
	 *
	 */
	private Set<Map.Entry<String, Collection<IDravivoObject>>> getObjectsPerTypeAndSetUseTransaction(ObjectStoreRequest objectStoreRequest, List<IDravivoObject> objectList) {

		// Keys come from each object id's object type; objects of types X, X and Y give two
		// entries, X with two objects and Y with one.
		final MultiValueMap<String, IDravivoObject> dravivoObjectsPerType = new MultiValueMap<>();
		for (IDravivoObject dravivoObject : objectList) {
			dravivoObjectsPerType.put(dravivoObject.getId().getObjectType(), dravivoObject);
		}

		final Set<Map.Entry<String, Collection<IDravivoObject>>> objectsPerType = dravivoObjectsPerType.entrySet();
		// Set before any group is stored, so the data store sees it from the first call; it is
		// only ever set to true here, and a single type leaves it unchanged.
		if (objectsPerType.size() > 1) {
			objectStoreRequest.setMustUseTransaction(true);
		}

		return objectsPerType;
	}

	private void storeDataSetInstance(ObjectStoreRequest request, Collection<InternalDataTable> dataTables) throws ConnectionBusException {

		// Deleting a type with one super object already yields two object tables, so such a store
		// always asks for a transaction; a single table leaves the flag as it was.
		if (dataTables.size() > 1) {
			request.setMustUseTransaction(true);
		}
		this.connectionBus.getDataStore().store(request, dataTables);
	}
}
