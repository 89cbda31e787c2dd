/*
 * Collects every change planned for one table between its database form and its model form. This
 * covers table and inheritance flags, inheritance links, per-column change records, indices and
 * unique constraints to drop or create, and SQL commands for system tables. Column records are
 * created on demand and cached by the pair of column names, and each receives this object as its
 * owner. Indices and constraints are keyed by name, so adding one with a name already present
 * replaces the earlier entry. toString names the table, preferring the database side.
 */
package com.dravivo.connectionbus.modelsynchronization.changeinfo;

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Index;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Table;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.TableUniqueConstraint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableChangeInfo {
	
	/**
	 * Null means there is no database table; dbTableExists tests exactly this, and toString then
	 * uses modelTable.
	 */
	private final Table dbTable;
	private final Table modelTable;
	private boolean createTable;
	private boolean dropTable;
	private boolean alterTableName;
	
	/**
	 * Inheritance flags are independent of the table flags and of each other; nothing here checks
	 * combinations.
	 */
	private boolean deleteInheritance;
	private boolean addInheritance;
	
	private boolean moveInheritance;
	private boolean removeSuperRows;
	
	// Temporary table name
	private String tempName = null;
	
	/**
	 * Keyed by a two-element list of database column name and model column name, with an empty
	 * string for a missing side. List equality compares contents, so a fresh list with the same
	 * names finds the entry.
	 */
	private final Map<List<String>, ColumnChangeInfo> columnChangeInfoMap;
	
	/**
	 * LinkedHashMap keeps the order in which indices were added. The unique constraint maps below
	 * are HashMaps, so their values come back in no defined order.
	 */
	private final Map<String, Index> indicesToRemove;
	private final Map<String, Index> indicesToCreate;
	private final Map<String, TableUniqueConstraint> uniqueConstraintsToRemove;
	private final Map<String, TableUniqueConstraint> uniqueConstraintsToCreate;
	/**
	 * Filled by callers through the list returned from getSystemTableUpdates; this class never
	 * adds to it.
	 */
	private final List<SQLCommand> systemTableUpdates;
	
	private InheritanceInfo dbInheritanceInfo;
	private InheritanceInfo modelInheritanceInfo;
	
	public TableChangeInfo(Table dbTable, Table modelTable) {
		this.columnChangeInfoMap = new HashMap<>();
		this.indicesToRemove = new LinkedHashMap<>();
		this.indicesToCreate = new LinkedHashMap<>();
		this.uniqueConstraintsToRemove = new HashMap<>();
		this.uniqueConstraintsToCreate = new HashMap<>();
		this.systemTableUpdates = new ArrayList<>();
		this.dbTable = dbTable;
		this.modelTable = modelTable;
	}
	
	public Table getDbTable() {
		return dbTable;
	}

	public boolean dbTableExists() {
		return dbTable != null;
	}
	
	public Table getModelTable() {
		return modelTable;
	}
	
	public void setCreateTable(boolean createTable) {
		this.createTable = createTable;
	}
	
	public boolean shouldCreateTable() {
		return this.createTable;
	}
	
	public void setDropTable(boolean dropTable) {
		this.dropTable = dropTable;
	}
	
	public boolean shouldDropTable() {
		return this.dropTable;
	}
	
	public void setAlterTableName(boolean alterTableName) {
		this.alterTableName = alterTableName;
	}
	
	public boolean shouldAlterTableName() {
		return this.alterTableName;
	}
	
	/**
	 * Order is unspecified because the backing map is a HashMap.
	 */
	public Collection<ColumnChangeInfo> getColumnChangeInfoCollection() {
		return this.columnChangeInfoMap.values();
	}
	
	public void addIndexToRemove(Index index) {
		indicesToRemove.put(index.getName(), index);
	}
	
	public Collection<Index> getIndicesToRemove() {
		return indicesToRemove.values();
	}
	
	/**
	 * Returns null when no index with that name is scheduled for removal.
	 */
	public Index getIndexToRemove(String indexName) {
		return indicesToRemove.get(indexName);
	}
	
	/**
	 * A second index with the same name replaces the first but keeps its position in iteration
	 * order.
	 */
	public void addIndexToCreate(Index index) {
		indicesToCreate.put(index.getName(), index);
	}
	
	public Collection<Index> getIndicesToCreate() {
		return indicesToCreate.values();
	}
	
	/**
	 * Keyed by the constraint's name(); a duplicate name overwrites the earlier constraint.
	 */
	public void addUniqueConstraintToRemove(TableUniqueConstraint uniqueConstraint) {
		this.uniqueConstraintsToRemove.put(uniqueConstraint.name(), uniqueConstraint);
	}
	
	public Collection<TableUniqueConstraint> getUniqueConstraintsToRemove() {
		return this.uniqueConstraintsToRemove.values();
	}
	
	public TableUniqueConstraint getUniqueConstraintToRemove(String constraintName) {
		return this.uniqueConstraintsToRemove.get(constraintName);
	}
	
	public void addUniqueConstraintToCreate(TableUniqueConstraint uniqueConstraint) {
		this.uniqueConstraintsToCreate.put(uniqueConstraint.name(), uniqueConstraint);
	}
	
	public Collection<TableUniqueConstraint> getUniqueConstraintsToCreate() {
		return this.uniqueConstraintsToCreate.values();
	}
	
	public TableUniqueConstraint getUniqueConstraintToCreate(String constraintName) {
		return this.uniqueConstraintsToCreate.get(constraintName);
	}
	
	/**
	 * Example: a database column "A" with no model column gives the key ["A", ""]. A later call
	 * with another column named "A" and a null model column returns the same record, which still
	 * holds the columns from the first call.
	 */
	public ColumnChangeInfo getOrCreateColumnChangeInfo(Column dbColumn, Column modelColumn) {
		
		String dbColumnName = "";
		String modelColumnName = "";
		
		if (dbColumn != null) {
			dbColumnName = dbColumn.getColumnName();
		}
		if (modelColumn != null) {
			modelColumnName = modelColumn.getColumnName();
		}
		
		// Arrays.asList gives a list with content-based equals and hashCode, which is what lets it
		// serve as the map key.
		List<String> columnNames = Arrays.asList(dbColumnName, modelColumnName);
		
		ColumnChangeInfo result = columnChangeInfoMap.get(columnNames);
		// A record is created only once per name pair, so flags set on it earlier are kept.
		if (result == null) {
			result = new ColumnChangeInfo(this, dbColumn, modelColumn);
			columnChangeInfoMap.put(columnNames, result);
		}
		return result;
	}
	
	/**
	 * Returns a list with the updates needed for the systemTables.
	 */
	public List<SQLCommand> getSystemTableUpdates() {		
		// Returns the live list, not a copy; callers append their commands to it directly.
		return systemTableUpdates;
	}
	
	public void setDeleteInheritance(boolean deleteInheritance) {
		this.deleteInheritance = deleteInheritance;
	}
	
	public boolean shouldDeleteInheritance() {
		return this.deleteInheritance;
	}
	
	public void setAddInheritance(boolean addInheritance) {
		this.addInheritance = addInheritance;
	}
	
	public boolean shouldAddInheritance() {
		return this.addInheritance;
	}
	
	public boolean shouldMoveInheritance() {
		return moveInheritance;
	}
	
	public void setMoveInheritance(boolean moveInheritance) {
		this.moveInheritance = moveInheritance;
	}
	
	public void setDbInheritanceInfo(InheritanceInfo dbInheritanceInfo) {
		this.dbInheritanceInfo = dbInheritanceInfo;
	}
	
	public InheritanceInfo getDbInheritanceInfo() {
		return this.dbInheritanceInfo;
	}
	
	public void setModelInheritanceInfo(InheritanceInfo modelInheritanceInfo) {
		this.modelInheritanceInfo = modelInheritanceInfo;
	}
	
	public InheritanceInfo getModelInheritanceInfo() {
		return this.modelInheritanceInfo;
	}
	
	public void setTemporaryName(String tempName) {
		this.tempName = tempName;
	}
	
	public String getTemporaryName() {
		return this.tempName;
	}
	
	public boolean shouldRemoveSuperRows() {
		return this.removeSuperRows;
	}
	
	public void setRemoveSuperRows(boolean removeSuperRows) {
		this.removeSuperRows = removeSuperRows;
	}

	@Override
	public String toString() {
		// The name of the corresponding table is returned.
		if (dbTable != null) {
			// While a rename is pending, this still shows the database name rather than the model
			// name.
			return dbTable.getTableName();
		} else {
			return modelTable.getTableName();
		}
	}
}
