/*
 * Turns a change in an entity's inheritance into SQL commands appended in order to the caller's
 * queries list, and keeps the in-memory Table objects in step with the rendered DDL.
 * deleteOldInheritance handles leaving old super tables. It may first copy the owner, changed-by,
 * created-date and changed-date columns down from the topmost database super table, then deletes
 * the table's rows from old super tables the model no longer has. addNewInheritance fills the new
 * super tables with rows, then drops the table's own copies of those columns. The row, key and
 * delete work is done by the shared InheritanceRenderer.
 */
package com.dravivo.connectionbus.modelsynchronization.renderers;

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand;
import com.dravivo.connectionbus.connections.jdbc.rendering.QueryStringBuilder;
import com.dravivo.connectionbus.modelsynchronization.SqlCommandImpl;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.InheritanceInfo;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.TableChangeInfo;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Table;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DdlRenderer;
import com.dravivo.connectionbus.retrieve.query.oql.DeleteQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.ValueString;

import java.util.List;

public class MoveInheritanceRenderer
{
	private final InheritanceRenderer inheritanceRenderer;

	public MoveInheritanceRenderer(InheritanceRenderer inheritanceRenderer)
	{
		this.inheritanceRenderer = inheritanceRenderer;
	}

	public void deleteOldInheritance(DdlRenderer ddlRenderer, TableChangeInfo change, List<SQLCommand> queries)
	{
		InheritanceInfo dbInheritanceInfo = change.getDbInheritanceInfo();

		// Columns are copied down only when the model and the database share no super entity. The
		// ADD COLUMN commands are appended before moveSystemAttributes, so the moved values have
		// columns to land in.
		if (!InheritanceRenderer.doModelAndDbHaveCommonSuperEntities(change))
		{
			// The columns are read from the topmost database super table; any column it lacks
			// comes back null and is skipped.
			InheritanceInfo highestSuperInheritanceInfo = dbInheritanceInfo.getHighestSuperInheritanceInfo();

			Table dbTable = dbInheritanceInfo.getTable();
			Table dbSuperTable = highestSuperInheritanceInfo.getTable();

			Column dbOwnerColumn = dbSuperTable.getOwnerColumn();
			dbOwnerColumn = handleOwnerColumn(ddlRenderer, queries, dbTable, dbOwnerColumn);

			Column dbChangedByColumn = dbSuperTable.getChangedByColumn();
			dbChangedByColumn = handleChangedByColumn(ddlRenderer, queries, dbTable, dbChangedByColumn);

			Column dbCreatedDateColumn = dbSuperTable.getCreatedDateColumn();
			dbCreatedDateColumn = handleCreateDateColumn(ddlRenderer, queries, dbTable, dbCreatedDateColumn);

			Column dbChangedDateColumn = dbSuperTable.getChangedDateColumn();
			dbChangedDateColumn = handleChangeDateColumn(ddlRenderer, queries, dbTable, dbChangedDateColumn);
			inheritanceRenderer.moveSystemAttributes(dbInheritanceInfo, queries);

		}

		// Runs in both branches, starting from the table's direct database super entry, which must
		// be non-null because its table is read at once.
		deleteSuperTableRows(dbInheritanceInfo.getTable(), dbInheritanceInfo.getSuperInheritanceInfo(), change.getModelInheritanceInfo(), queries);

	}

	/**
	 * Each of the four handle methods only delegates to addColumnIfNeeded for one system column.
	 */
	private Column handleChangeDateColumn(DdlRenderer ddlRenderer, List<SQLCommand> queries, Table dbTable, Column dbChangedDateColumn)
	{
		dbChangedDateColumn = addColumnIfNeeded(ddlRenderer, queries, dbTable, dbChangedDateColumn);
		return dbChangedDateColumn;
	}

	private Column handleCreateDateColumn(DdlRenderer ddlRenderer, List<SQLCommand> queries, Table dbTable, Column dbCreatedDateColumn)
	{
		dbCreatedDateColumn = addColumnIfNeeded(ddlRenderer, queries, dbTable, dbCreatedDateColumn);
		return dbCreatedDateColumn;
	}

	private Column handleChangedByColumn(DdlRenderer ddlRenderer, List<SQLCommand> queries, Table dbTable, Column dbChangedByColumn)
	{
		dbChangedByColumn = addColumnIfNeeded(ddlRenderer, queries, dbTable, dbChangedByColumn);
		return dbChangedByColumn;
	}

	private Column handleOwnerColumn(DdlRenderer ddlRenderer, List<SQLCommand> queries, Table dbTable, Column dbOwnerColumn)
	{
		dbOwnerColumn = addColumnIfNeeded(ddlRenderer, queries, dbTable, dbOwnerColumn);
		return dbOwnerColumn;
	}

	/**
	 * Clones the super table's column instead of reusing it, so the super table's Column keeps its
	 * own table. The clone is added to dbTable and an ADD COLUMN is rendered. A null column
	 * returns null and emits nothing.
	 */
	private Column addColumnIfNeeded(DdlRenderer ddlRenderer, List<SQLCommand> queries, Table dbTable, Column dbOwnerColumn)
	{
		if (dbOwnerColumn != null)
		{
			dbOwnerColumn = dbOwnerColumn.clone();
			dbOwnerColumn.setTable(dbTable);
			dbTable.addColumn(dbOwnerColumn);
			ddlRenderer.renderAddColumn(queries, dbOwnerColumn);
		}
		return dbOwnerColumn;
	}

	public void addNewInheritance(DdlRenderer ddlRenderer, TableChangeInfo change, List<SQLCommand> queries)
	{
		// With a shared super entity, rows go only into the new super tables below it; otherwise
		// copyRowsAndUpdateIds does the row work.
		if (InheritanceRenderer.doModelAndDbHaveCommonSuperEntities(change))
		{
			addRowsToSuperTableHierarchy(queries, change);
		} else
		{
			inheritanceRenderer.copyRowsAndUpdateIds(change, queries);
		}

		// The drops are appended after the row commands, so in the list those commands come first.
		Table dbTable = change.getDbTable();

		Column dbOwnerColumn = dbTable.getOwnerColumn();
		dbOwnerColumn = removeColumnIfnecessary(ddlRenderer, queries, dbTable, dbOwnerColumn);

		Column dbChangedByColumn = dbTable.getChangedByColumn();
		dbChangedByColumn = removeColumnIfnecessary(ddlRenderer, queries, dbTable, dbChangedByColumn);

		Column dbCreatedDateColumn = dbTable.getCreatedDateColumn();
		dbCreatedDateColumn = removeColumnIfnecessary(ddlRenderer, queries, dbTable, dbCreatedDateColumn);

		Column dbChangedDateColumn = dbTable.getChangedDateColumn();
		dbChangedDateColumn = removeColumnIfnecessary(ddlRenderer, queries, dbTable, dbChangedDateColumn);
	}

	/**
	 * Removes the column from the in-memory Table and renders a DROP COLUMN; a null column emits
	 * nothing.
	 */
	private Column removeColumnIfnecessary(DdlRenderer ddlRenderer, List<SQLCommand> queries, Table dbTable, Column dbOwnerColumn)
	{
		if (dbOwnerColumn != null)
		{
			dbTable.removeColumn(dbOwnerColumn);
			ddlRenderer.renderDropColumn(queries, dbOwnerColumn);
		}
		return dbOwnerColumn;
	}

	private void deleteSuperTableRows(Table table, InheritanceInfo dbInheritanceInfo, InheritanceInfo modelInheritanceInfo, List<SQLCommand> queries)
	{
		// Stops at the first database super table still in the model hierarchy, keeping it and
		// everything above it. For example, with database A→B→C and model A→C, B's rows are
		// deleted, then the call for C returns at once.
		if (InheritanceRenderer.isInHierarchy(dbInheritanceInfo.getTable().getTableName(), modelInheritanceInfo))
			return;

		Column column = InheritanceRenderer.getPrimaryKeyColumn(table);
		Column superColumn = InheritanceRenderer.getPrimaryKeyColumn(dbInheritanceInfo.getTable());
		DeleteQuery deleteSuperQuery = InheritanceRenderer.getDeleteQuery(column, dbInheritanceInfo.getTable()
				.getTableName(), superColumn);

		QueryStringBuilder builder = inheritanceRenderer.getDmlRenderer().render(deleteSuperQuery);
		queries.add(new SqlCommandImpl(builder));

		inheritanceRenderer.deleteAssociationRows(dbInheritanceInfo, column, queries);

		// Climbs one level per call up to the top of the database hierarchy.
		if (dbInheritanceInfo.getSuperInheritanceInfo() != null)
		{
			deleteSuperTableRows(table, dbInheritanceInfo.getSuperInheritanceInfo(), modelInheritanceInfo, queries);
		}
	}

	private void addRowsToSuperTableHierarchy(List<SQLCommand> queries, TableChangeInfo change)
	{
		InheritanceInfo dbInheritanceInfo = change.getDbInheritanceInfo();

		Column column = InheritanceRenderer.getPrimaryKeyColumn(change.getDbTable());

		String subMetaObjectNameFieldName = this.inheritanceRenderer.getMapper().getMappedSubMetaObjectNameColumnName();
		Column subMetaObjectNameColumn = change.getModelTable().getColumn(subMetaObjectNameFieldName);

		InheritanceInfo modelInheritanceInfo = change.getModelInheritanceInfo();

		// Walks up from the model table's direct super entry and stops at the first entry already
		// in the database hierarchy. For example, with model A→B→C and database A→C, rows are
		// added to B, then C breaks the loop.
		while (modelInheritanceInfo.getSuperInheritanceInfo() != null)
		{
			modelInheritanceInfo = modelInheritanceInfo.getSuperInheritanceInfo();
			if (InheritanceRenderer.isInHierarchy(modelInheritanceInfo.getTable().getTableName(), dbInheritanceInfo))
			{
				break;
			}
			String superColumnName = InheritanceRenderer.getPrimaryKeyColumn(modelInheritanceInfo.getTable()).getColumnName();

			// If the model table has the mapped sub meta object name column, its value is selected
			// per row; otherwise the database entity name is written as a constant string.
			SelectColumn subMetaObjectNameSelector = subMetaObjectNameColumn == null? new ValueString(dbInheritanceInfo.getEntityName()):  new SelectorLocation(subMetaObjectNameFieldName);

			this.inheritanceRenderer.addRowsToSuperTable(queries, change.getDbTable(), column, subMetaObjectNameSelector, modelInheritanceInfo.getTable(), superColumnName);
		}
	}
}
