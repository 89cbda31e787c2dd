/*
 * Generates the SQL commands that bring a database's table inheritance in line with the model, by
 * deleting, adding or moving the links between sub and super tables and copying the rows and
 * column values that go with them. render drives three helper renderers, each given this instance,
 * which use its shared query renderer and mapper and its query-building methods. Removals run on
 * infos ordered from the deepest database sub table upward, and additions on infos ordered from
 * model roots downward. Each statement is built as an OQL query tree, rendered to SQL text and
 * appended to a caller-owned list whose order is execution order. Row copies into super tables are
 * INSERT ... SELECT statements whose insert columns and select columns are appended pairwise.
 * Column defaults are converted from their text form by getCastObject.
 */
package com.dravivo.connectionbus.modelsynchronization.renderers;

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore;
import com.dravivo.connectionbus.connections.jdbc.rendering.IOqlRenderer;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.modelsynchronization.SqlCommandImpl;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.InheritanceAssociationInfo;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.InheritanceInfo;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.TableChangeInfo;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Table;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DdlRenderer;
import com.dravivo.connectionbus.retrieve.query.oql.DeleteQuery;
import com.dravivo.connectionbus.retrieve.query.oql.ExtendedFunction;
import com.dravivo.connectionbus.retrieve.query.oql.FromClause;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.InsertQuery;
import com.dravivo.connectionbus.retrieve.query.oql.InsertTerms;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerms;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SubQuery;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateQuery;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateTerm;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateTerms;
import com.dravivo.connectionbus.retrieve.query.oql.ValueNull;
import com.dravivo.connectionbus.retrieve.query.oql.ValueString;
import com.dravivo.connectionbus.retrieve.query.oql.ValueUnknown;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;
import com.dravivo.core.internal.ICore;
import com.dravivo.shared.util.StringUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Each instance is shared with the delete, add and move helpers created in render. Those helpers
 * reach its renderers and mapper through the protected getters and reuse its query builders. The
 * generating methods append rendered statements to a list the caller owns, so list order is
 * execution order.
 */
public class InheritanceRenderer {

    /**
     * Turns the OQL query trees built here into SQL text; every DML command this class emits goes
     * through it.
     */
    private final IOqlRenderer dmlRenderer;
    private final DdlRenderer ddlRenderer;
    private final Mapper mapper;
    /**
     * Used only by getCastObject, to resolve token defaults in a system context and to log
     * defaults that could not be converted.
     */
    private final ICore core;

    /**
     * Takes the core, query renderer and mapper from the data store once; the DDL renderer is
     * passed on unchanged to the move helper.
     */
    public InheritanceRenderer(JdbcDataStore jdbcConnection, DdlRenderer ddlRenderer) {
        this.core = jdbcConnection.getCore();
        this.dmlRenderer = jdbcConnection.getQueryRenderer();
        this.ddlRenderer = ddlRenderer;
        this.mapper = jdbcConnection.getMapper();
    }

    /**
     * Runs two passes over the same infos. The first walks the database hierarchy from the deepest
     * sub table upward, so super rows and old inheritance are removed from a sub before its super
     * is touched. The second walks the model hierarchy from the roots down, so a super is set up
     * before any sub that points to it. Super-row removal does not depend on the other flags;
     * deleting inheritance wins over moving it, and in the second pass adding wins over moving.
     */
    protected void render(List<SQLCommand> commands, Collection<TableChangeInfo> tableChangeInfoCollection) {
        DeleteInheritanceRenderer deleteInheritanceCommandGroup = new DeleteInheritanceRenderer(this);
        AddInheritanceRenderer addInheritanceCommandGroup = new AddInheritanceRenderer(this);
        MoveInheritanceRenderer moveInheritanceRenderer = new MoveInheritanceRenderer(this);

        for (TableChangeInfo tableChangeInfo : getTableChangeInfoListStartWithSubObjects(tableChangeInfoCollection)) {
            // Passes the super from the database hierarchy, not the model one.
            if (tableChangeInfo.shouldRemoveSuperRows())
                deleteInheritanceCommandGroup.deleteSuperTableRows(tableChangeInfo.getDbTable(), tableChangeInfo.getDbInheritanceInfo().getSuperInheritanceInfo(), commands);

            if (tableChangeInfo.shouldDeleteInheritance())
                deleteInheritanceCommandGroup.deleteInheritance(tableChangeInfo, commands);
            else if (tableChangeInfo.shouldMoveInheritance())
                moveInheritanceRenderer.deleteOldInheritance(ddlRenderer, tableChangeInfo, commands);
        }

        for (TableChangeInfo tableChangeInfo : getTableChangeInfoListStartWithSuperObjects(tableChangeInfoCollection)) {
            if (tableChangeInfo.shouldAddInheritance())
                addInheritanceCommandGroup.addInheritance(tableChangeInfo, commands);
            else if (tableChangeInfo.shouldMoveInheritance())
                moveInheritanceRenderer.addNewInheritance(ddlRenderer, tableChangeInfo, commands);
        }
    }

    // Orders the infos by model hierarchy: root entities first, then each level of sub entities.
    private Collection<TableChangeInfo> getTableChangeInfoListStartWithSuperObjects(Collection<TableChangeInfo> tableChangeInfoCollection) {
        // Works on a copy so removals leave the caller's collection intact. The LinkedHashMap
        // keeps insertion order and is keyed by table name, so a repeated name keeps its first
        // position but holds the later info.
        List<TableChangeInfo> tableChangeInfoListToSort = new ArrayList<>(tableChangeInfoCollection);
        LinkedHashMap<String, TableChangeInfo> sortedTableChangeInfoList = new LinkedHashMap<>();

        for (Iterator<TableChangeInfo> iterator = tableChangeInfoListToSort.iterator(); iterator.hasNext(); ) {
            TableChangeInfo tableChangeInfo = iterator.next();

            // The first pass takes root infos, meaning those with no model inheritance or no model
            // super. Roots to be dropped or without a model table are discarded rather than
            // placed, but every root leaves the working list.
            if (tableChangeInfo.getModelInheritanceInfo() == null || tableChangeInfo.getModelInheritanceInfo().getSuperInheritanceInfo() == null) {
                if (!tableChangeInfo.shouldDropTable() && tableChangeInfo.getModelTable() != null)
                    sortedTableChangeInfoList.put(tableChangeInfo.getModelTable().getTableName(), tableChangeInfo);
                iterator.remove();
            }
        }

        // tempList gathers one level per pass and is merged only at the end of that pass, so a
        // child found in the same pass as its parent waits for the next pass. Example: with A a
        // root, B under A and C under B, the list [C, B] places B in pass one and C in pass two,
        // giving A, B, C.
        Map<String, TableChangeInfo> tempList = new LinkedHashMap<>();
        for (Iterator<TableChangeInfo> iterator = tableChangeInfoListToSort.iterator(); iterator.hasNext(); ) {
            TableChangeInfo tableChangeInfo = iterator.next();
            // Matches the name of the model super table against infos already placed.
            if (sortedTableChangeInfoList.containsKey(tableChangeInfo.getModelInheritanceInfo().getSuperInheritanceInfo().getTable().getTableName())) {
                tempList.put(tableChangeInfo.getModelTable().getTableName(), tableChangeInfo);
                iterator.remove();
            }
            // At the end of a pass the level is merged and the iterator restarts over what
            // remains; once the list is emptied, the fresh iterator has no next element and the
            // loop ends.
            if (!iterator.hasNext()) {
                sortedTableChangeInfoList.putAll(tempList);
                tempList.clear();
                iterator = tableChangeInfoListToSort.iterator();
            }
        }
        return sortedTableChangeInfoList.values();
    }

    // Orders the infos by database hierarchy, deepest sub entities first.
    private Collection<TableChangeInfo> getTableChangeInfoListStartWithSubObjects(Collection<TableChangeInfo> tableChangeInfoCollection) {
        // Uses the same scheme as the super-first order, but keyed by database inheritance and
        // database table names.
        List<TableChangeInfo> tableChangeInfoListToSort = new ArrayList<>(tableChangeInfoCollection);
        LinkedHashMap<String, TableChangeInfo> sortedTableChangeInfoList = new LinkedHashMap<>();

        for (Iterator<TableChangeInfo> iterator = tableChangeInfoListToSort.iterator(); iterator.hasNext(); ) {
            TableChangeInfo tableChangeInfo = iterator.next();

            if (tableChangeInfo.getDbInheritanceInfo() == null || tableChangeInfo.getDbInheritanceInfo().getSuperInheritanceInfo() == null) {
                // Roots are left unplaced when their table is still to be created or has no
                // database table.
                if (!tableChangeInfo.shouldCreateTable() && tableChangeInfo.getDbTable() != null)
                    sortedTableChangeInfoList.put(tableChangeInfo.getDbTable().getTableName(), tableChangeInfo);
                iterator.remove();
            }
        }

        Map<String, TableChangeInfo> tempList = new LinkedHashMap<>();
        for (Iterator<TableChangeInfo> iterator = tableChangeInfoListToSort.iterator(); iterator.hasNext(); ) {
            TableChangeInfo tableChangeInfo = iterator.next();
            if (sortedTableChangeInfoList.containsKey(tableChangeInfo.getDbInheritanceInfo().getSuperInheritanceInfo().getTable().getTableName())) {
                tempList.put(tableChangeInfo.getDbTable().getTableName(), tableChangeInfo);
                iterator.remove();
            }
            if (!iterator.hasNext()) {
                sortedTableChangeInfoList.putAll(tempList);
                tempList.clear();
                iterator = tableChangeInfoListToSort.iterator();
            }
        }

        // Reversing the root-first order puts the deepest level first; for the A, B, C chain the
        // result is C, B, A.
        ArrayList<TableChangeInfo> reversedTableChangeInfoList = new ArrayList<>(sortedTableChangeInfoList.values());
        Collections.reverse(reversedTableChangeInfoList);
        return reversedTableChangeInfoList;
    }

    /**
     * Copies owner, changed-by, created-date and changed-date values into a newly added sub table
     * from the top of its hierarchy. It emits one UPDATE per kind, and only when both tables have
     * that column. Keys are table-qualified because the generated subquery sees both the sub and
     * the super table.
     */
    protected void moveSystemAttributes(InheritanceInfo addedSubEntity, List<SQLCommand> commands) {
        Table addedSubTable = addedSubEntity.getTable();

        Column newSubTablePrimaryKeyColumn = getPrimaryKeyColumn(addedSubTable);
        // The source is the highest super, not the direct one.
        Table superTable = addedSubEntity.getHighestSuperInheritanceInfo().getTable();
        Column superTablePrimaryKeyColumn = getPrimaryKeyColumn(superTable);
        SelectorLocation newSubTablePrimaryKeyField = getSelectorLocation(addedSubTable.getTableName(), newSubTablePrimaryKeyColumn.getColumnName());
        SelectorLocation superTablePrimaryKeyField = getSelectorLocation(superTable.getTableName(), superTablePrimaryKeyColumn.getColumnName());

        if (superTable.getOwnerColumn() != null && addedSubTable.getOwnerColumn() != null) {
            addUpdateQuery(commands, superTable, addedSubTable, superTable.getOwnerColumn(), addedSubTable.getOwnerColumn(), superTablePrimaryKeyField, newSubTablePrimaryKeyField);
        }
        if (superTable.getChangedByColumn() != null && addedSubTable.getChangedByColumn() != null) {
            addUpdateQuery(commands, superTable, addedSubTable, superTable.getChangedByColumn(), addedSubTable.getChangedByColumn(), superTablePrimaryKeyField, newSubTablePrimaryKeyField);
        }
        if (superTable.getCreatedDateColumn() != null && addedSubTable.getCreatedDateColumn() != null) {
            addUpdateQuery(commands, superTable, addedSubTable, superTable.getCreatedDateColumn(), addedSubTable.getCreatedDateColumn(), superTablePrimaryKeyField, newSubTablePrimaryKeyField);
        }
        if (superTable.getChangedDateColumn() != null && addedSubTable.getChangedDateColumn() != null) {
            addUpdateQuery(commands, superTable, addedSubTable, superTable.getChangedDateColumn(), addedSubTable.getChangedDateColumn(), superTablePrimaryKeyField, newSubTablePrimaryKeyField);
        }
    }

    /**
     * Builds UPDATE sub SET subCol = (SELECT super.superCol FROM super WHERE super.key = sub.key)
     * WHERE sub.key IN (SELECT super.key FROM super WHERE the super key is not null). The scalar
     * subquery yields null for a sub row with no matching super row. The IN filter therefore
     * limits the update to rows that have a counterpart and leaves the rest as they were.
     */
    protected void addUpdateQuery(List<SQLCommand> commands, Table superTable, Table addedSubTable, Column superTableColumn, Column addedSubTableColumn, SelectorLocation superTableKeyField, SelectorLocation addedSubTableKeyField) {
        UpdateQuery updateQuery = new UpdateQuery(new FromLocation(addedSubTable.getTableName()));
        SelectorLocation updateTermLocation = new SelectorLocation(addedSubTableColumn.getColumnName());

        SelectQuery selectQuery = new SelectQuery();
        selectQuery.setFrom(new FromClause(new FromLocation(superTable.getTableName())));
        selectQuery.setSelectColumns(new SelectColumns(getSelectorLocation(superTable.getTableName(), superTableColumn.getColumnName())));
        WhereClause where = new WhereClause();
        WhereTerm whereTerm = new WhereTerm();
        whereTerm.setLeftElementField(superTableKeyField);
        whereTerm.setRightElementField(addedSubTableKeyField);
        where.addItem(whereTerm);
        selectQuery.setWhere(where);

        UpdateTerm updateTerm = new UpdateTerm(updateTermLocation, new SubQuery(selectQuery));
        updateQuery.setUpdateTerms(new UpdateTerms(updateTerm));

        WhereClause whereClause = new WhereClause();
        WhereTerm term = new WhereTerm(WhereTerm.WhereTermOperatorType.IN);
        term.setLeftElementField(addedSubTableKeyField);
        SelectQuery selectId = new SelectQuery();
        selectId.setFrom(new FromClause(new FromLocation(superTable.getTableName())));
        selectId.setSelectColumns(new SelectColumns(superTableKeyField));
        WhereClause everyKeyExistClause = new WhereClause();
        WhereTerm existsTerm = new WhereTerm();
        // Deny negates the comparison of the super key with null.
        existsTerm.setDeny(true);
        existsTerm.setLeftElementField(superTableKeyField);
        existsTerm.setRightElementField(ValueNull.getInstance());
        everyKeyExistClause.addItem(existsTerm);
        selectId.addWhereClause(everyKeyExistClause);

        term.setRightElementField(new SubQuery(selectId));
        whereClause.addItem(term);
        updateQuery.setWhereClause(whereClause);

        commands.add(new SqlCommandImpl(dmlRenderer.render(updateQuery)));
    }

    /**
     * Only single-column keys are accepted. An empty or composite key raises
     * ConnectionBusRuntimeException naming the table and the count found, such as 2 for a
     * two-column key.
     */
    protected static Column getPrimaryKeyColumn(Table table) {
        List<Column> primaryKeyColumns = table.getPrimaryKey().getColumns();
        if (primaryKeyColumns.size() != 1)
            throw new ConnectionBusRuntimeException("Expected one primary key column for table " + table.getTableName()
                    + " but found " + primaryKeyColumns.size() + ".");

        return primaryKeyColumns.get(0);
    }

    /**
     * Clears a simple association instead of deleting rows: UPDATE assoc SET col = NULL WHERE col
     * IN (SELECT key FROM the key column's table). Every reference to a row of that table is
     * removed, while the association row itself stays.
     */
    private void addQueryToDeleteSimpleAssociation(List<SQLCommand> commands, Column keyColumn, Table associationTable, Column associationColumn) {
        UpdateQuery query = new UpdateQuery(new FromLocation(associationTable.getTableName()));
        SelectorLocation updateTermLocation = new SelectorLocation(associationColumn.getColumnName());
        UpdateTerm term = new UpdateTerm(updateTermLocation, ValueNull.getInstance());
        query.setUpdateTerms(new UpdateTerms(term));

        SelectQuery selectQuery = new SelectQuery();
        selectQuery.setFrom(new FromClause(new FromLocation(keyColumn.getTable().getTableName())));
        SelectorLocation associationIdField = new SelectorLocation(keyColumn.getColumnName());
        selectQuery.setSelectColumns(new SelectColumns(associationIdField));

        WhereClause whereClause = new WhereClause();
        WhereTerm whereTerm = new WhereTerm(WhereTerm.WhereTermOperatorType.IN);
        whereTerm.setLeftElementField(new SelectorLocation(associationColumn.getColumnName()));
        whereTerm.setRightElementField(new SubQuery(selectQuery));

        whereClause.addItem(whereTerm);
        query.setWhereClause(whereClause);

        commands.add(new SqlCommandImpl(dmlRenderer.render(query)));
    }

    /**
     * Builds DELETE FROM fromTable WHERE c1 IN (SELECT key FROM keyTable) OR c2 IN (...), with one
     * IN term per row id column. A row is removed if any of its columns points at a key in the key
     * column's table. Each term gets its own subquery object from getSelectQuery.
     */
    protected static DeleteQuery getDeleteQuery(Column keyColumn, String fromTable, Column... rowIdColumns) {
        DeleteQuery deleteQuery = new DeleteQuery();
        deleteQuery.setLocation(new FromLocation(fromTable));
        WhereClause whereClause = new WhereClause(WhereClause.WhereClauseOperatorType.OR);
        for (Column rowIdColumn : rowIdColumns) {
            SelectorLocation selectorLocation = new SelectorLocation(rowIdColumn.getColumnName());
            SubQuery subQuery = getSelectQuery(keyColumn);
            WhereTerm whereTerm = new WhereTerm(WhereTerm.WhereTermOperatorType.IN, selectorLocation, subQuery);
            whereClause.addItem(whereTerm);
        }
        deleteQuery.setWhereClause(whereClause);
        return deleteQuery;
    }

    /**
     * Selects the key column, unqualified, from the table that owns it.
     */
    private static SubQuery getSelectQuery(Column keyColumn) {
        SelectQuery selectQuery = new SelectQuery();
        selectQuery.setSelectColumns(new SelectColumns(new SelectorLocation(keyColumn.getColumnName())));
        selectQuery.setFrom(new FromClause(new FromLocation(keyColumn.getTable().getTableName())));
        return new SubQuery(selectQuery);
    }

    /**
     * Walks the model ancestors of the info, starting at its direct super, and reports whether any
     * of them also appears among the database ancestors. Example: with model C under B under A and
     * database C under A, the check is false for B and then true for A. Both the model and
     * database inheritance infos must be non-null.
     */
    protected static boolean doModelAndDbHaveCommonSuperEntities(TableChangeInfo tableChangeInfo) {
        InheritanceInfo modelInheritanceInfo = tableChangeInfo.getModelInheritanceInfo();
        while (modelInheritanceInfo.getSuperInheritanceInfo() != null) {
            modelInheritanceInfo = modelInheritanceInfo.getSuperInheritanceInfo();
            if (isInHierarchy(modelInheritanceInfo.getTable().getTableName(), tableChangeInfo.getDbInheritanceInfo())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the ancestors of hierarchy are compared, never the node itself, and names match with
     * case-sensitive String.equals. A node with no super returns false at once.
     */
    protected static boolean isInHierarchy(String superHierarchyNodeTableName, InheritanceInfo hierarchy) {
        InheritanceInfo dbInheritanceInfo = hierarchy;

        while (dbInheritanceInfo.getSuperInheritanceInfo() != null) {
            dbInheritanceInfo = dbInheritanceInfo.getSuperInheritanceInfo();
            if (superHierarchyNodeTableName.equals(dbInheritanceInfo.getTable().getTableName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Emits one command per association, in the order the info returns them. A simple association
     * has its first column nulled where it refers to a key row. Any other association has its rows
     * deleted when any of its columns refers to one.
     */
    protected void deleteAssociationRows(InheritanceInfo inheritanceInfo, Column keyColumn, List<SQLCommand> commands) {
        for (InheritanceAssociationInfo associationInfo : inheritanceInfo.getAssociationInfos()) {
            Column[] associationRowIdColumns = new Column[associationInfo.getColumns().size()];
            associationInfo.getColumns().toArray(associationRowIdColumns);

            if (associationInfo.isSimpleAssociation()) {
                addQueryToDeleteSimpleAssociation(commands, keyColumn, associationInfo.getTable(), associationRowIdColumns[0]);
            } else {
                commands.add(new SqlCommandImpl(getDmlRenderer().render(getDeleteQuery(keyColumn, associationInfo.getTable().getTableName(), associationRowIdColumns))));
            }
        }
    }

    /**
     * Copies the rows of the table's current database table into its model super tables: the
     * highest super first, then each intermediate one. The table's primary key values are reused
     * as the super keys.
     */
    protected void copyRowsAndUpdateIds(TableChangeInfo tableChangeInfo, List<SQLCommand> commands) {
        InheritanceInfo inheritanceInfo = tableChangeInfo.getDbInheritanceInfo();
        Column currentPrimaryKeyColumn = getPrimaryKeyColumn(tableChangeInfo.getDbTable());

        SelectColumn subMetaColumnValue;
        String mappedSubMetaObjectNameColumnName = getMapper().getMappedSubMetaObjectNameColumnName();
        Column subMetaObjectName = tableChangeInfo.getModelTable().getColumn(mappedSubMetaObjectNameColumnName);
        // When the model table has the sub meta name column, that value is read from each source
        // row, keeping each row's stored type name. Otherwise every copied row gets the model
        // entity name as a literal.
        if (subMetaObjectName != null) {
            subMetaColumnValue = new SelectorLocation(mappedSubMetaObjectNameColumnName);
        } else {
            subMetaColumnValue = new ValueString(tableChangeInfo.getModelInheritanceInfo().getEntityName());
        }

        // The target super tables come from the model hierarchy, while the source rows come from
        // the database table.
        InheritanceInfo newHighestSuperInheritanceInfo = tableChangeInfo.getModelInheritanceInfo().getHighestSuperInheritanceInfo();
        Column newHighestSuperPrimaryKeyColumn = getPrimaryKeyColumn(newHighestSuperInheritanceInfo.getTable());

        addRowsToHighestSuperTable(commands, currentPrimaryKeyColumn, inheritanceInfo,
                newHighestSuperInheritanceInfo, newHighestSuperPrimaryKeyColumn, subMetaColumnValue);
        addRowsToSuperTablesBetweenSubTableAndHighestSuperTable(commands, tableChangeInfo, inheritanceInfo,
                currentPrimaryKeyColumn, subMetaColumnValue);
    }

    /**
     * Emits INSERT INTO super (key, subMetaName, defaulted columns) SELECT key, subMetaValue,
     * default values FROM current ORDER BY key. Insert terms and select columns are appended
     * pairwise, so position n of one list feeds position n of the other; a new column must be
     * added to both at once. Unlike the highest-super insert, system attributes are not copied
     * here.
     */
    protected void addRowsToSuperTable(List<SQLCommand> commands, Table currentTable, Column primaryKeyColumn,
                                       SelectColumn subMetaColumnValue, Table superTable, String superTablePrimaryKeyColumnName) {
        SelectColumns selectColumns = new SelectColumns();
        InsertQuery insertQuery = new InsertQuery();
        insertQuery.setLocation(new FromLocation(superTable.getTableName()));
        InsertTerms insertTerms = insertQuery.getInsertTerms();

        insertTerms.addTerm(new UpdateTerm(new SelectorLocation(superTablePrimaryKeyColumnName)));
        SelectorLocation primaryKeySourceLocation = new SelectorLocation(primaryKeyColumn.getColumnName());
        selectColumns.addColumns(primaryKeySourceLocation);

        insertTerms.addTerm(new UpdateTerm(new SelectorLocation(getMapper().getMappedSubMetaObjectNameColumnName())));
        selectColumns.addColumns(subMetaColumnValue);

        copyDefaultValuesAndAddAutoNumbers(superTable, selectColumns, insertTerms);

        SelectQuery sourceSelect = new SelectQuery();
        sourceSelect.setSelectColumns(selectColumns);
        sourceSelect.setFrom(new FromClause(new FromLocation(currentTable.getTableName())));
        OrderByTerms orderByTerms = new OrderByTerms();
        // Source rows are read in ascending order of the copied key.
        orderByTerms.addTerm(primaryKeySourceLocation);
        sourceSelect.setOrderByTerms(orderByTerms);
        setInsertQuerySource(insertQuery, sourceSelect);
        commands.add(new SqlCommandImpl(getDmlRenderer().render(insertQuery)));
    }

    /**
     * Uses the same INSERT ... SELECT shape as addRowsToSuperTable, but targets the top of the
     * model hierarchy and also copies the system attribute columns the two tables share. Column
     * order is key, sub meta name, system attributes, then defaulted columns.
     */
    protected void addRowsToHighestSuperTable(List<SQLCommand> commands, Column currentPrimaryKeyColumn, InheritanceInfo inheritanceInfo,
                                              InheritanceInfo newHighestSuperInheritanceInfo, Column newHighestSuperPrimaryKeyColumn, SelectColumn subMetaColumnValue) {
        SelectColumns selectColumns = new SelectColumns();
        InsertQuery insertQuery = new InsertQuery();

        Table newHighestSuperTable = newHighestSuperInheritanceInfo.getTable();
        String newHighestSuperTableName = newHighestSuperTable.getTableName();
        Table currentTable = inheritanceInfo.getTable();
        insertQuery.setLocation(new FromLocation(newHighestSuperTableName));
        InsertTerms insertTerms = insertQuery.getInsertTerms();

        SelectorLocation primaryKeySourceLocation = new SelectorLocation(currentPrimaryKeyColumn.getColumnName());
        addIdAndSubMetaObjectNameColumns(newHighestSuperPrimaryKeyColumn, subMetaColumnValue, selectColumns, insertTerms,
                primaryKeySourceLocation);

        addSystemAttributes(selectColumns, newHighestSuperTable, currentTable, insertTerms);
        copyDefaultValuesAndAddAutoNumbers(newHighestSuperTable, selectColumns, insertTerms);

        SelectQuery sourceSelect = new SelectQuery();
        sourceSelect.setSelectColumns(selectColumns);
        sourceSelect.setFrom(new FromClause(new FromLocation(inheritanceInfo.getTable().getTableName())));
        OrderByTerms orderByTerms = new OrderByTerms();
        orderByTerms.addTerm(primaryKeySourceLocation);
        sourceSelect.setOrderByTerms(orderByTerms);
        setInsertQuerySource(insertQuery, sourceSelect);
        commands.add(new SqlCommandImpl(getDmlRenderer().render(insertQuery)));
    }

    /**
     * Adds the first two pairs of the highest-super insert: the target key fed by the source key,
     * and the sub meta name column fed by subMetaColumnValue.
     */
    private void addIdAndSubMetaObjectNameColumns(Column newHighestSuperPrimaryKeyColumn, SelectColumn subMetaColumnValue, SelectColumns selectColumns, InsertTerms insertTerms, SelectorLocation primaryKeySourceLocation) {
        insertTerms.addTerm(new UpdateTerm(new SelectorLocation(newHighestSuperPrimaryKeyColumn.getColumnName())));
        selectColumns.addColumns(primaryKeySourceLocation);
        insertTerms.addTerm(new UpdateTerm(new SelectorLocation(getMapper().getMappedSubMetaObjectNameColumnName())));
        selectColumns.addColumns(subMetaColumnValue);
    }

    /**
     * Each of the four system columns is copied only when both tables have it. Each pair goes into
     * insertTerms and selectColumns together so their positions stay aligned.
     */
    protected void addSystemAttributes(SelectColumns selectColumns, Table toTable, Table fromTable, InsertTerms insertTerms) {
        Column toOwnerColumn = toTable.getOwnerColumn();
        Column fromOwnerColumn = fromTable.getOwnerColumn();
        if (toOwnerColumn != null && fromOwnerColumn != null) {
            insertTerms.addTerm(new UpdateTerm(new SelectorLocation(toOwnerColumn.getColumnName())));
            selectColumns.addColumns(new SelectorLocation(fromOwnerColumn.getColumnName()));
        }
        Column toChangedByColumn = toTable.getChangedByColumn();
        Column fromChangedByColumn = fromTable.getChangedByColumn();
        if (toChangedByColumn != null && fromChangedByColumn != null) {
            insertTerms.addTerm(new UpdateTerm(new SelectorLocation(toChangedByColumn.getColumnName())));
            selectColumns.addColumns(new SelectorLocation(fromChangedByColumn.getColumnName()));
        }
        Column toCreatedDateColumn = toTable.getCreatedDateColumn();
        Column fromCreatedDateColumn = fromTable.getCreatedDateColumn();
        if (toCreatedDateColumn != null && fromCreatedDateColumn != null) {
            insertTerms.addTerm(new UpdateTerm(new SelectorLocation(toCreatedDateColumn.getColumnName())));
            selectColumns.addColumns(new SelectorLocation(fromCreatedDateColumn.getColumnName()));
        }
        Column toChangedDateColumn = toTable.getChangedDateColumn();
        Column fromChangedDateColumn = fromTable.getChangedDateColumn();
        if (toChangedDateColumn != null && fromChangedDateColumn != null) {
            insertTerms.addTerm(new UpdateTerm(new SelectorLocation(toChangedDateColumn.getColumnName())));
            selectColumns.addColumns(new SelectorLocation(fromChangedDateColumn.getColumnName()));
        }
    }

    protected void setInsertQuerySource(InsertQuery insertQuery, SelectQuery selectQuery) {
        insertQuery.setInsertSelectQuery(selectQuery);
    }

    /**
     * Adds a pair for each target column with a non-empty default, skipping the sub meta name
     * column because both callers have already added it; columns without a default are left out of
     * the insert. An auto-number column draws nextvalue from the mapper's sequence for that table
     * and column. Any other column gets its default converted by getCastObject as a constant.
     */
    protected void copyDefaultValuesAndAddAutoNumbers(Table toTable, SelectColumns selectColumns, InsertTerms insertTerms) {
        for (Column column : toTable.getColumns()) {
            if (!column.getColumnName().equals(mapper.getMappedSubMetaObjectNameColumnName())) {
                if (StringUtils.isNotEmpty(column.getDefaultValue())) {
                    insertTerms.addTerm(new UpdateTerm(new SelectorLocation(column.getColumnName())));
                    SelectColumn column1;
                    // Auto numbering is reached only for columns that also carry a non-empty
                    // default.
                    if (column.isAutoNumber()) {
                        ExtendedFunction extendedFunction = new ExtendedFunction("nextvalue");
                        String sequenceName = mapper.getSequenceName(toTable.getTableName(), column.getColumnName());
                        extendedFunction.addItem(new ValueString(sequenceName));
                        column1 = extendedFunction;
                    } else {
                        column1 = ValueUnknown.getInstanceWithValue(getCastObject(column.getType(), column.getDefaultValue()));
                    }
                    selectColumns.addColumns(column1);
                }
            }
        }
    }

    /**
     * Converts a default's text into a value of the given JDBC type. Text wrapped as [% ... %] is
     * resolved as a token through core in a system context, whatever the type, and a Calendar
     * result becomes a Timestamp. Null results are returned rather than skipped, so the caller
     * still inserts the column with null.
     */
    protected Object getCastObject(int type, String defautValue) {
        Object value;

        if (defautValue.startsWith("[%") && defautValue.endsWith("%]")) {
            value = core.resolveTokens(core.createSystemContext(), defautValue);
            if (value instanceof Calendar) {
                value = new Timestamp(((Calendar) value).getTime().getTime());
            }
            return value;
        }

        switch (type) {
            case Types.DECIMAL:
                // A comma separator is replaced, so 12,5 becomes 12.5. Text that still does not
                // parse makes BigDecimal throw NumberFormatException, which is not caught here.
                if (defautValue.indexOf(",") != -1) {
                    defautValue = defautValue.replace(",", ".");
                }
                value = new BigDecimal(defautValue);
                break;
            case Types.DOUBLE:
                if (defautValue.indexOf(",") != -1) {
                    defautValue = defautValue.replace(",", ".");
                }
                value = Double.parseDouble(defautValue);
                // parseDouble accepts the text NaN; that result is logged and replaced by null.
                if (Double.isNaN((Double) value)) {
                    core.getLogger("ConnectionBus").warn("Float/currency string value '" + defautValue
                            + "' resolved to Not a Number. Did not copy default value.");
                    value = null;
                }

                break;
            case Types.TIMESTAMP:
                DateFormat formatter = null;
                // The pattern is chosen by length alone: 19 characters for date and time with
                // seconds, 16 for date and time with minutes, 10 for a date only. Any other length
                // is logged and yields null.
                if (defautValue.length() == 19) {
                    formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                } else if (defautValue.length() == 16) {
                    formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                } else if (defautValue.length() == 10) {
                    formatter = new SimpleDateFormat("yyyy-MM-dd");
                }

                try {
                    if (formatter != null) {
                        // Parses in UTC, so the resulting instant does not depend on the JVM's
                        // default time zone.
                        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                        value = new Timestamp(formatter.parse(defautValue).getTime());
                    } else {
                        core.getLogger("ConnectionBus").warn("Could not determine date format of '" + defautValue
                                + "'. Did not copy default value.");
                        value = null;
                    }
                } catch (ParseException e) {
                    core.getLogger("ConnectionBus").warn("Failed to parse date default value '" + defautValue + "'", e);
                    value = null;
                }
                break;
            case Types.INTEGER:
                // Integer and long parsing throw NumberFormatException on malformed or
                // out-of-range text; nothing catches it here.
                value = Integer.parseInt(defautValue);
                break;
            case Types.NVARCHAR:
                value = defautValue;
                break;
            case Types.BIGINT:
                value = Long.parseLong(defautValue);
                break;
            case Types.BOOLEAN:
                // parseBoolean gives true only for the text true in any letter case; any other
                // text, such as 1 or yes, gives false.
                value = Boolean.parseBoolean(defautValue);
                break;
            default:
                // NVARCHAR and any unlisted type keep the raw default text.
                value = defautValue;
        }
        return value;
    }

    /**
     * Walks the model ancestors from the direct super upward and inserts into each one that itself
     * has a super. The root is skipped because addRowsToHighestSuperTable has already filled it.
     * Example: with model D under C under B under A, rows from D's table go into C, then into B.
     */
    protected void addRowsToSuperTablesBetweenSubTableAndHighestSuperTable(List<SQLCommand> commands,
                                                                           TableChangeInfo tableChangeInfo, InheritanceInfo inheritanceInfo, Column currentPrimaryKeyColumn,
                                                                           SelectColumn subMetaColumnValue) {
        InheritanceInfo modelInheritanceInfo = tableChangeInfo.getModelInheritanceInfo();
        while (modelInheritanceInfo.getSuperInheritanceInfo() != null) {
            modelInheritanceInfo = modelInheritanceInfo.getSuperInheritanceInfo();
            if (modelInheritanceInfo.getSuperInheritanceInfo() != null) {
                String primaryKeyColumnName = getPrimaryKeyColumn(modelInheritanceInfo.getTable()).getColumnName();
                addRowsToSuperTable(commands, inheritanceInfo.getTable(), currentPrimaryKeyColumn,
                        subMetaColumnValue, modelInheritanceInfo.getTable(), primaryKeyColumnName);
            }
        }
    }

    /**
     * Qualifies a column as table.column, which is needed where a subquery sees more than one
     * table.
     */
    protected static SelectorLocation getSelectorLocation(String databaseTableName, String databaseColumnName) {
        return new SelectorLocation(databaseTableName + "." + databaseColumnName);
    }

    /**
     * These getters expose the shared state to the helper renderers created in render.
     */
    protected IOqlRenderer getDmlRenderer() {
        return dmlRenderer;
    }

    protected DdlRenderer getDdlRenderer() {
        return ddlRenderer;
    }

    protected Mapper getMapper() {
        return mapper;
    }
}
