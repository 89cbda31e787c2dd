package com.dravivo.connectionbus.store;

import com.dravivo.basis.connectionbus.requests.StoreType;
import com.dravivo.datastorage.ExecutionContext;
import com.dravivo.shared.util.StringUtils;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The complete runtime configuration (request and results) of an Object storing (mainly insert/update of Entities and their attributes/primitives).
 *
 */
public class ObjectStoreRequest implements InternalStoreRequest {

	/**
	 * Describes one store operation: either a list of objects or a data table, plus the flags and
	 * connection used while executing it.
	 */
	private final StoreType storeType;
	/**
	 * Created empty in the constructor and never reassigned, so it is never null.
	 */
	private final List<IDravivoObject> objects;
	/**
	 * Only consulted when the object list is empty.
	 */
	private IDataTable dataTable;

	/**
	 * Defaults to false until a caller sets it.
	 */
	private boolean mustUseTransaction;
	private ExecutionContext executionContext;

	/**
	 * Stays null until set. EntityStorer resets it to null after closing the connection.
	 */
	private Connection connection;

	/**
	 * Defaults to 0 until set.
	 */
	private int queryTimeout;

	/**
	 * Constructor
	 *
	 * @param storeType specifies the type of store operation to perform (insert, update, delete).
	 */
	public ObjectStoreRequest(StoreType storeType) {
		this.storeType = storeType;
		this.objects = new ArrayList<>();
	}

	@Override
	public StoreType getStoreType() {
		return this.storeType;
	}

	/**
	 * Add a single object to handle in this request.
	 *
	 * @param obj IDravivoObject the IDravivoObject to handle
	 */
	public void addObject(IDravivoObject obj) {
		this.objects.add(obj);
	}

	/**
	 * Clears the objects for this query. (that were added with addObject).
	 */
	public void clearObjects() {
		this.objects.clear();
	}

	/**
	 * Get all objects to store.
	 *
	 * @return the objects
	 */
	public List<IDravivoObject> getObjects() {
		// Returns the live list rather than a copy, so changes by the caller affect this request.
		return this.objects;
	}

	/**
	 * Removes the specified object from the object store request.
	 *
	 * @param obj IDravivoObject the object to remove
	 * @return {@code true} if the specified object was successfully removed
	 */
	public boolean removeObject(IDravivoObject obj) {
		// Follows List.remove, so only the first equal occurrence is removed.
		return this.objects.remove(obj);
	}

	@Override
	public String toString() {

		StringBuilder builder = new StringBuilder();
		builder.append(this.getClass().getSimpleName());
		builder.append(" type: ");
		builder.append(this.storeType);
		builder.append(", size: ");
		builder.append(this.objects.size());
		builder.append(" object(s)");
		if (this.objects != null) {
			builder.append(" Object types: [");
			// A HashSet removes duplicate types, so their order in the output is not fixed.
			Set<String> types = new HashSet<>();
			for (IDravivoObject obj : this.objects) {
				types.add(obj.getType());
			}
			builder.append(StringUtils.join(types.toArray(), ","));
			builder.append("]");
		}
		return builder.toString();

	}

	/**
	 * Lists every object id on its own line. The output grows with the request, which is why it is
	 * only used at trace level.
	 */
	public String toTraceString() {
		StringBuilder builder = new StringBuilder();
		builder.append(this.getClass().getSimpleName());
		builder.append(" (type = ");
		builder.append(this.getStoreType());
		builder.append(")");
		builder.append(System.lineSeparator());
		builder.append('{');
		if (this.getObjects() != null) {
			for (IDravivoObject safeObject : this.getObjects()) {
				builder.append(System.lineSeparator());
				builder.append("\t");
				builder.append(safeObject.getId());
			}
		}
		builder.append(System.lineSeparator());
		builder.append('}');

		return builder.toString();
	}

	@Override
	public final boolean mustUseTransaction() {
		return this.mustUseTransaction;
	}

	public final void setMustUseTransaction(boolean mustUseTransaction) {
		this.mustUseTransaction = mustUseTransaction;
	}

	/**
	 * {@inheritDoc}
	 *
	 * Note: If the value is {@code null}, no connection was set.
	 */
	@Override
	public final Connection getConnection() {
		return this.connection;
	}

	/**
	 * Sets the {@link Connection} that must be used to execute this request.
	 *
	 * @param connection {@code Connection}
	 */
	@Override
	public final void setConnection(Connection connection) {
		this.connection = connection;
	}

	public IDataTable getDataTable() {
		return dataTable;
	}

	public void setDataTable(IDataTable dataTable) {
		this.dataTable = dataTable;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getQueryTimeout() {
		return this.queryTimeout;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setQueryTimeout(int queryTimeout) {
		this.queryTimeout = queryTimeout;
	}

	@Override
	public ExecutionContext getExecutionContext() {
		return executionContext;
	}

	@Override
	public void setExecutionContext(ExecutionContext executionContext) {
		this.executionContext = executionContext;
	}

}
