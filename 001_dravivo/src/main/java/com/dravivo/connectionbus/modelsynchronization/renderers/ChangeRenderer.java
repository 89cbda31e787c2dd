/*
 * Turns a DatabaseChangeInfo, which describes how the model and the database differ, into an
 * ordered list of SQL commands; nothing is executed here. getSqlCommands runs fixed phases in this
 * order: migration pre-commands, custom SQL, drops of constraints, indices and doomed tables,
 * table and column renames, creates and updates, inheritance rendering, delayed drops, and
 * migration post-commands. While rendering, it also edits the in-memory database Table, Column and
 * Sequence objects, so each later phase sees the state the earlier commands will produce. Two
 * instance lists carry columns and tables whose actual drop is held back until the end of the run.
 */
package com.dravivo.connectionbus.modelsynchronization.renderers;

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand;
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore;
import com.dravivo.connectionbus.connections.jdbc.rendering.IOqlRenderer;
import com.dravivo.connectionbus.connections.jdbc.rendering.QueryStringBuilder;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.modelsynchronization.SqlCommandImpl;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.ColumnChangeInfo;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.DatabaseChangeInfo;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.InheritanceInfo;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.TableChangeInfo;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Index;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Sequence;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Table;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.TableUniqueConstraint;
import com.dravivo.connectionbus.modelsynchronization.migration.RenderingPhaseMigrationHelper;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DdlRenderer;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DdlRenderer$;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateQuery;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateTerm;
import com.dravivo.connectionbus.retrieve.query.oql.ValueString;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;
import com.dravivo.shared.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import scala.collection.JavaConverters;

public class ChangeRenderer {
    /**
     * dmlRenderer renders the UPDATE queries built in updateSubMetaObjectName, and mapper turns
     * attribute names and generated identifiers into database names.
     */
    private final IOqlRenderer dmlRenderer;
    private final JdbcDataStore dataStore;
    private final Mapper mapper;
    /**
     * Filled by renderDeleteColumns with system-attribute columns that must go; renderDelayedDrops
     * drops them after inheritanceRenderer.render has added its commands.
     */
    private final List<Column> columnsToDropDelayed;
    /**
     * Filled by renderDeletes with tables already renamed to a random name; their DROP TABLE is
     * rendered only in renderDelayedDrops.
     */
    private final List<Table> tablesToDrop;

    public ChangeRenderer(JdbcDataStore dataStore) {
        this.columnsToDropDelayed = new ArrayList<>();
        this.tablesToDrop = new ArrayList<>();

        this.dataStore = dataStore;
        this.dmlRenderer = dataStore.getQueryRenderer();
        this.mapper = dataStore.getMapper();
    }

    /**
     * Deletes are rendered before creates and renames, so names and constraints freed by a drop
     * can be reused in the same run. Inheritance commands come after the new table shapes exist
     * but before the delayed drops, so the tables and system columns queued for dropping still
     * exist when those commands run.
     */
    public List<SQLCommand> getSqlCommands(DatabaseChangeInfo databaseChangeInfo) {
        List<SQLCommand> commands = new ArrayList<>();
        // The same DdlRenderer instance is passed to every step and to the migration helper, so
        // all DDL in one call comes from one renderer.
        DdlRenderer ddlRenderer = DdlRenderer$.MODULE$.getInstance(dataStore);
        RenderingPhaseMigrationHelper migrationHelper = new RenderingPhaseMigrationHelper(dataStore, databaseChangeInfo, ddlRenderer);
        // The helper's pre- and post-synchronization commands bracket everything else in the list.
        commands.addAll(migrationHelper.getPreSynchronizationCommands());

        List<TableChangeInfo> tableChangeInfos = databaseChangeInfo.tableChangeInfosAsJava();

        // Custom SQL is appended after the pre-synchronization commands and before any drop or
        // create.
        ddlRenderer.renderCustomSqlCommands(commands);

        InheritanceRenderer inheritanceRenderer = ddlRenderer.inheritanceRenderer();
        renderDeletes(commands, ddlRenderer, tableChangeInfos);
        renderCreatesOrUpdates(commands, ddlRenderer, tableChangeInfos);
        inheritanceRenderer.render(commands, tableChangeInfos);

        renderDelayedDrops(commands, ddlRenderer);

        commands.addAll(migrationHelper.getPostSynchronizationCommands());

        return commands;
    }

    /**
     * Runs last among the DDL phases. Each column is removed from its in-memory table before its
     * drop is rendered, as renderDeleteColumns does for ordinary columns; tables are dropped under
     * the random name set in renderDeletes.
     */
    private void renderDelayedDrops(List<SQLCommand> commands, DdlRenderer ddlRenderer) {
        for (Column column : columnsToDropDelayed) {
            column.getTable().removeColumn(column);
            ddlRenderer.renderDropColumn(commands, column);
        }
        for (Table table : tablesToDrop) {
            ddlRenderer.renderDropTable(commands, table);
        }
    }

    // deletes
    protected void renderDeletes(List<SQLCommand> commands, DdlRenderer ddlRenderer, Collection<TableChangeInfo> tableChangeInfos) {
        // For every table, first drops the unique constraints and indices scheduled for removal;
        // if the whole table goes, it then drops all remaining constraints, indices and linked
        // sequences and parks the table under a random name.
        for (TableChangeInfo tableChangeInfo : tableChangeInfos) {
            // remove unique constraints
            for (TableUniqueConstraint uniqueConstraint : tableChangeInfo.getUniqueConstraintsToRemove()) {
                ddlRenderer.renderDropUniqueConstraint(commands, uniqueConstraint);
                // Removing the constraint from the in-memory table right after its drop means the
                // nullable pass below treats only the constraints still on the table as other
                // constraints.
                tableChangeInfo.getDbTable().removeUniqueConstraint(uniqueConstraint.name());
            }
            // Runs after the loop, so a column is made non-required again only if no constraint
            // left on the table still uses it.
            commands.addAll(getAlterColumnNullableCommands(ddlRenderer, tableChangeInfo, tableChangeInfo.getUniqueConstraintsToRemove()));

            // remove other indices
            for (Index index : tableChangeInfo.getIndicesToRemove()) {
                ddlRenderer.renderDropIndex(commands, index);
                tableChangeInfo.getDbTable().removeIndex(index);
            }

            // The table is not dropped here; it is renamed so its original name is free for a
            // create or rename later in this run, and the real DROP TABLE is deferred to
            // renderDelayedDrops.
            if(tableChangeInfo.shouldDropTable()) {
                Table tableToDelete = tableChangeInfo.getDbTable();

                for (TableUniqueConstraint uniqueConstraint : tableToDelete.getUniqueConstraints()) {
                    ddlRenderer.renderDropUniqueConstraint(commands, uniqueConstraint);
                }
                // Here the list is still the table's full constraint set, so for each constraint
                // the other constraints are its siblings; a column named in any sibling gets no
                // command.
                commands.addAll(getAlterColumnNullableCommands(ddlRenderer, tableChangeInfo, tableToDelete.getUniqueConstraints()));

                // delete indices
                for (Index index : tableToDelete.getIndices()) {
                    ddlRenderer.renderDropIndex(commands, index);
                }

                // A random UUID with its dashes removed is passed through the mapper to form a
                // database name that does not collide with any model table name.
                String fakeTableName = mapper.getDatabaseName(StringUtils.remove(UUID.randomUUID().toString(), '-'), 0);
                ddlRenderer.renderAlterTableName(commands, tableToDelete, fakeTableName);

                // The in-memory table takes the new name so the deferred drop targets it. Its
                // unique constraints are cleared because all of them were dropped above.
                tableToDelete.setTableName(fakeTableName);
                tableToDelete.getUniqueConstraints().clear();
                tablesToDrop.add(tableToDelete);

                // drop all linked sequences
                for (Column column : tableToDelete.getColumns()) {
                    if (column.getSequence() != null) {
                        ddlRenderer.renderDropSequence(commands, column.getSequence());
                    }
                }
            }
        }
    }

    /**
     * True when no column of otherConstraints matches both the column name and the table name; the
     * match is by name, not by object identity. An empty list gives true.
     */
    private boolean columnDoesNotExistInOtherConstraints(Column column, List<TableUniqueConstraint> otherConstraints) {
        return otherConstraints.stream()
                .flatMap(otherConstraint -> otherConstraint.asJavaColumns().stream())
                .noneMatch(otherColumn ->
                        Objects.equals(otherColumn.getColumnName(), column.getColumnName())
                        &&
                        Objects.equals(otherColumn.getTable().getTableName(), column.getTable().getTableName())
                );
    }

    /**
     * Collects the nullable commands of all given constraints. When there is at least one, the
     * reorgTable commands for the table are appended after them; when there are none, an empty
     * list is returned and no reorg is rendered. Example: constraints yielding 2 and 0 commands
     * give those 2 commands followed by the reorg commands.
     */
    private List<SQLCommand> getAlterColumnNullableCommands(DdlRenderer ddlRenderer, TableChangeInfo tableChangeInfo, Collection<TableUniqueConstraint> uniqueConstraints) {
        List<SQLCommand> alterColumnNullableCommands = uniqueConstraints.stream()
            .map(constraint -> alterColumnRequiredForConstraintCommands(ddlRenderer, tableChangeInfo, constraint))
            .flatMap(Collection::stream)
            .collect(Collectors.toList());

        if (alterColumnNullableCommands.isEmpty()) {
            return Collections.emptyList();
        } else {
            return Stream.of(alterColumnNullableCommands, JavaConverters.seqAsJavaList(ddlRenderer.reorgTable(tableChangeInfo.getDbTable().getTableName()))).flatMap(Collection::stream).collect(Collectors.toList());
        }
    }

    private List<SQLCommand> alterColumnRequiredForConstraintCommands(DdlRenderer ddlRenderer, TableChangeInfo tableChangeInfo, TableUniqueConstraint uniqueConstraint) {
        // The db table may be null, and then there are no other constraints. The constraint itself
        // is excluded by name, so a constraint still listed on the table does not shield its own
        // columns.
        List<TableUniqueConstraint> otherConstraints = Optional.ofNullable(tableChangeInfo.getDbTable())
                .map(Table::getUniqueConstraints)
                .orElse(Collections.emptyList())
                .stream()
                .filter(constraint -> !Objects.equals(constraint.name(), uniqueConstraint.name()))
                .collect(Collectors.toList());

        // Only columns not shared with another constraint are altered. Each is cloned with
        // required set to false before rendering, so the Column held by the constraint is not
        // changed by setRequired.
        return uniqueConstraint.asJavaColumns().stream()
                .filter(column -> columnDoesNotExistInOtherConstraints(column, otherConstraints))
                .map(dbColumn -> JavaConverters.seqAsJavaList(ddlRenderer.alterColumnRequiredForUniqueConstraint(dbColumn.clone().setRequired(false))))
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    // creates and updates
    protected void renderCreatesOrUpdates(List<SQLCommand> commands, DdlRenderer ddlRenderer, Collection<TableChangeInfo> tableChangeInfos) {
        // Holds the tables renamed to a temporary name in the first pass; they get their model
        // name only after all direct renames.
        List<TableChangeInfo> delayedTableRenames = new ArrayList<>();

        // rename to temporary names
        renderTemporaryTableNames(commands, ddlRenderer, tableChangeInfos, delayedTableRenames);
        renderTableRenames(commands, ddlRenderer, tableChangeInfos);

        renderDelayedTableRenames(commands, ddlRenderer, delayedTableRenames);

        // After the renames, each table is created from the model, or altered if it is neither
        // created nor dropped. Indices, unique constraints and system table updates from the
        // change info are rendered for every table, dropped ones included.
        for (TableChangeInfo tableChangeInfo : tableChangeInfos) {
            Table dbTable = tableChangeInfo.getDbTable();
            Table modelTable = tableChangeInfo.getModelTable();

            if(tableChangeInfo.shouldCreateTable()) {
                // Renders from the model table; the change info's db table is not touched by this
                // branch.
                createTable(commands, ddlRenderer, modelTable);
            } else if(!tableChangeInfo.shouldDropTable()) {
                // table is present in model and database, make changes

                // drop columns and sequences that should be removed
                renderDeleteColumns(commands, ddlRenderer, tableChangeInfo);

                // renames, creates and updates of columns
                renderCreateOrUpdateColumns(commands, ddlRenderer, tableChangeInfo, dbTable);
            }

            // create indices
            for (Index index : tableChangeInfo.getIndicesToCreate()) {
                ddlRenderer.renderCreateIndex(commands, index);

                // New indices are recorded in memory only when a db table exists; a table created
                // in this run has no db-side Table to update.
                if (tableChangeInfo.dbTableExists()) {
                    tableChangeInfo.getDbTable().addIndex(index);
                }
            }

            // create unique constraints
            for (TableUniqueConstraint uniqueConstraint : tableChangeInfo.getUniqueConstraintsToCreate()) {
                ddlRenderer.renderAddUniqueConstraint(commands, uniqueConstraint);

                if (tableChangeInfo.dbTableExists()) {
                    tableChangeInfo.getDbTable().addUniqueConstraint(uniqueConstraint);
                }
            }

            // System table updates
            commands.addAll(tableChangeInfo.getSystemTableUpdates());
        }
    }

    /**
     * The in-memory db table is renamed at once, so renderTableRenames and
     * renderDelayedTableRenames both see the temporary name.
     */
    private void renderTemporaryTableNames(List<SQLCommand> commands, DdlRenderer ddlRenderer, Collection<TableChangeInfo> tableChangeInfos, List<TableChangeInfo> delayedTableRenames) {
        for (TableChangeInfo tableChangeInfo : tableChangeInfos) {
            Table dbTable = tableChangeInfo.getDbTable();

            if(tableChangeInfo.shouldAlterTableName() && tableChangeInfo.getTemporaryName() != null) {
                String temporaryName = tableChangeInfo.getTemporaryName();
                ddlRenderer.renderAlterTableName(commands, dbTable, temporaryName);
                dbTable.setTableName(temporaryName);
                delayedTableRenames.add(tableChangeInfo);

                InheritanceInfo dbInheritanceInfo = tableChangeInfo.getDbInheritanceInfo();

                // For a table in an inheritance hierarchy, the sub-meta-object name is rewritten
                // in this table when it has subtypes, and in every ancestor table found by walking
                // the super inheritance infos up to the root.
                if (dbInheritanceInfo != null) {
                    String oldMetaName = dbInheritanceInfo.getEntityName();
                    String newMetaName = tableChangeInfo.getTemporaryName();
                    // Rows in the table itself are updated only when it has at least one sub
                    // inheritance info; a null or empty list skips it.
                    if (dbInheritanceInfo.getSubInheritanceInfoList() != null && dbInheritanceInfo.getSubInheritanceInfoList().size() > 0) {
                        Table tableToUpdate = dbInheritanceInfo.getTable();
                        updateSubMetaObjectName(commands, tableToUpdate, oldMetaName, newMetaName);
                    }

                    // The assignment in the condition climbs one level per iteration and stops
                    // when getSuperInheritanceInfo returns null, so a chain of three ancestors
                    // gives three updates.
                    while ((dbInheritanceInfo = dbInheritanceInfo.getSuperInheritanceInfo()) != null) {
                        Table tableToUpdate = dbInheritanceInfo.getTable();
                        updateSubMetaObjectName(commands,tableToUpdate, oldMetaName, newMetaName);
                    }
                }
            }
        }
    }

    private void renderTableRenames(List<SQLCommand> commands, DdlRenderer ddlRenderer, Collection<TableChangeInfo> tableChangeInfos) {
        for(TableChangeInfo tableChangeInfo: tableChangeInfos) {
            // A direct rename to the model name is used only when the change info gives no
            // temporary name.
            if(tableChangeInfo.shouldAlterTableName() && tableChangeInfo.getTemporaryName() == null) {
                Table dbTable = tableChangeInfo.getDbTable();
                String newName = tableChangeInfo.getModelTable().getTableName();
                ddlRenderer.renderAlterTableName(commands, dbTable, newName);
                dbTable.setTableName(newName);

                InheritanceInfo dbInheritanceInfo = tableChangeInfo.getDbInheritanceInfo();

                if (dbInheritanceInfo != null) {
                    String oldMetaName = dbInheritanceInfo.getEntityName();
                    // The old value comes from the db inheritance info and the new one from the
                    // model inheritance info.
                    String newMetaName = tableChangeInfo.getModelInheritanceInfo().getEntityName();
                    if (dbInheritanceInfo.getSubInheritanceInfoList() != null && dbInheritanceInfo.getSubInheritanceInfoList().size() > 0) {
                        Table tableToUpdate = dbInheritanceInfo.getTable();
                        updateSubMetaObjectName(commands, tableToUpdate, oldMetaName, newMetaName);
                    }

                    while ((dbInheritanceInfo = dbInheritanceInfo.getSuperInheritanceInfo()) != null) {
                        Table tableToUpdate = dbInheritanceInfo.getTable();
                        updateSubMetaObjectName(commands,tableToUpdate, oldMetaName, newMetaName);
                    }
                }
            }
        }
    }

    /**
     * Finishes the temporary renames by setting each table to its model name.
     */
    private void renderDelayedTableRenames(List<SQLCommand> commands, DdlRenderer ddlRenderer, List<TableChangeInfo> delayedTableRenames) {
        for (TableChangeInfo changeInfo : delayedTableRenames) {
            ddlRenderer.renderAlterTableName(commands, changeInfo.getDbTable(), changeInfo.getModelTable().getTableName());
            changeInfo.getDbTable().setTableName(changeInfo.getModelTable().getTableName());
            InheritanceInfo dbInheritanceInfo = changeInfo.getDbInheritanceInfo();

            if (dbInheritanceInfo != null) {
                // The old value is the temporary name, which is the value
                // renderTemporaryTableNames wrote into the sub-meta-object column, so the WHERE
                // clause matches those rows.
                String oldMetaName = changeInfo.getTemporaryName();
                String newMetaName = changeInfo.getModelInheritanceInfo().getEntityName();
                if (dbInheritanceInfo.getSubInheritanceInfoList() != null && dbInheritanceInfo.getSubInheritanceInfoList().size() > 0) {
                    updateSubMetaObjectName(commands, dbInheritanceInfo.getTable(), oldMetaName, newMetaName);
                }

                while ((dbInheritanceInfo = dbInheritanceInfo.getSuperInheritanceInfo()) != null) {
                    Table tableToUpdate = dbInheritanceInfo.getTable();
                    updateSubMetaObjectName(commands, tableToUpdate, oldMetaName, newMetaName);
                }
            }
        }
    }

    /**
     * Handles columns to drop and sequences to remove for a table that stays. System-attribute
     * columns are queued in columnsToDropDelayed and only their sequence is dropped now. Other
     * columns are removed from the in-memory table and dropped at once, with their sequence.
     */
    private void renderDeleteColumns(List<SQLCommand> commands, DdlRenderer ddlRenderer, TableChangeInfo tableChangeInfo) {
            for (ColumnChangeInfo columnChangeInfo : tableChangeInfo.getColumnChangeInfoCollection()) {
                Column dbColumn = columnChangeInfo.getDbColumn();
                if (columnChangeInfo.shouldDropColumn()) {
                    if (isSystemAttribute(dbColumn)) {
                        columnsToDropDelayed.add(dbColumn);
                        if (dbColumn.getSequence() != null) {
                            ddlRenderer.renderDropSequence(commands, dbColumn.getSequence());
                        }
                        // Skips the immediate removal; renderDelayedDrops removes the column from
                        // its table and drops it.
                        continue;
                    }

                    tableChangeInfo.getDbTable().removeColumn(dbColumn);
                    ddlRenderer.renderDropColumn(commands, dbColumn);

                    if (dbColumn.getSequence() != null) {
                        ddlRenderer.renderDropSequence(commands, dbColumn.getSequence());
                    }
                } else if (columnChangeInfo.shouldDeleteSequence()) {
                    ddlRenderer.renderDropSequence(commands, dbColumn.getSequence());
                    // Clearing the sequence keeps the in-memory column in line with the dropped
                    // sequence.
                    dbColumn.setSequence(null);
                }
            }
    }

    /**
     * True only when the column name equals the mapped database name of one of four attribute
     * names, createdDate, changedDate, System.owner or System.changedBy, using exact String
     * equality.
     */
    private boolean isSystemAttribute(Column column) {
        if (column.getColumnName().equals(mapper.getDatabaseName("createdDate"))
                || column.getColumnName().equals(mapper.getDatabaseName("changedDate"))
                || column.getColumnName().equals(mapper.getDatabaseName("System.owner"))
                || column.getColumnName().equals(mapper.getDatabaseName("System.changedBy"))) {
            return true;
        }
        return false;
    }

    private void renderCreateOrUpdateColumns(List<SQLCommand> commands, DdlRenderer ddlRenderer, TableChangeInfo tableChangeInfo, Table dbTable) {
        // Columns and their sequences use the same three-pass rename scheme as tables, with
        // separate lists for column names and sequence names.
        List<ColumnChangeInfo> renamesToDoLater = new ArrayList<>();
        List<ColumnChangeInfo> sequenceRenamesToDoLater = new ArrayList<>();

        // rename to temporary names
        renderTemporaryColumnNames(commands, ddlRenderer, tableChangeInfo, dbTable, renamesToDoLater, sequenceRenamesToDoLater);
        renderColumnRenames(commands, ddlRenderer, tableChangeInfo, dbTable);
        renderDelayedColumnRenames(commands, ddlRenderer, dbTable, renamesToDoLater, sequenceRenamesToDoLater);

        // After the renames, each column is either added or updated. An update can change the type
        // and then either create a sequence or alter the start value of an existing one, never
        // both.
        for (ColumnChangeInfo columnChangeInfo : tableChangeInfo.getColumnChangeInfoCollection()) {
            Column dbColumn = columnChangeInfo.getDbColumn();
            Column modelColumn = columnChangeInfo.getModelColumn();

            if (columnChangeInfo.shouldCreateColumn()) {
                createColumn(commands, ddlRenderer, modelColumn, dbTable);
            } else {
                if (columnChangeInfo.shouldAlterColumnType()) {
                    ddlRenderer.renderColumnTypeChange(commands, dbColumn, modelColumn);
                }

                if (columnChangeInfo.shouldCreateSequence()) {
                    Sequence sequence = modelColumn.getSequence();
                    ddlRenderer.renderCreateSequence(commands, sequence);
                    // The in-memory db column gets a new Sequence bound to itself with the model
                    // sequence's name, start value and current database value, so later steps see
                    // the created sequence.
                    dbColumn.setSequence(new Sequence(dbColumn,
                            sequence.getName(),
                            sequence.getStartValue(),
                            sequence.getCurrentDbValue()));
                } else if (columnChangeInfo.shouldAlterSequenceStartValue()) {
                    Sequence sequence = modelColumn.getSequence();
                    ddlRenderer.renderAlterSequence(commands, sequence);
                    // Only the start value is copied to the in-memory sequence; its name stays as
                    // set by the rename passes.
                    dbColumn.getSequence().setStartValue(sequence.getStartValue());
                }
            }
        }
    }

    private void renderTemporaryColumnNames(List<SQLCommand> commands, DdlRenderer ddlRenderer, TableChangeInfo tableChangeInfo, Table dbTable, List<ColumnChangeInfo> renamesToDoLater, List<ColumnChangeInfo> sequenceRenamesToDoLater) {
        for (ColumnChangeInfo columnChangeInfo : tableChangeInfo.getColumnChangeInfoCollection()) {
            Column dbColumn = columnChangeInfo.getDbColumn();

            if (columnChangeInfo.shouldAlterColumnName() && columnChangeInfo.getTemporaryName() != null) {
                String temporaryName = columnChangeInfo.getTemporaryName();
                ddlRenderer.renderAlterColumnName(commands, dbColumn, temporaryName);
                // changeColumnName is applied to the db table, not just the column, so the table's
                // view of its columns follows the temporary name.
                dbTable.changeColumnName(dbColumn, temporaryName);
                renamesToDoLater.add(columnChangeInfo);
            }

            if (columnChangeInfo.shouldAlterSequenceName() && columnChangeInfo.getTemporarySequenceName() != null) {
                String temporarySequenceName = columnChangeInfo.getTemporarySequenceName();
                ddlRenderer.renderAlterSequenceName(commands, dbColumn.getSequence(), temporarySequenceName);
                // Sequence renames are tracked apart from column renames, because a column can
                // need either one without the other.
                dbColumn.getSequence().setName(temporarySequenceName);
                sequenceRenamesToDoLater.add(columnChangeInfo);
            }
        }
    }

    private void renderColumnRenames(List<SQLCommand> commands, DdlRenderer ddlRenderer, TableChangeInfo tableChangeInfo, Table dbTable) {
        for (ColumnChangeInfo columnChangeInfo : tableChangeInfo.getColumnChangeInfoCollection()) {
            Column dbColumn = columnChangeInfo.getDbColumn();
            Column modelColumn = columnChangeInfo.getModelColumn();

            // Direct column renames run only for change infos without a temporary name, after all
            // temporary renames of this table are rendered.
            if (columnChangeInfo.shouldAlterColumnName() && columnChangeInfo.getTemporaryName() == null) {
                ddlRenderer.renderAlterColumnName(commands, dbColumn, modelColumn.getColumnName());
                dbTable.changeColumnName(dbColumn, modelColumn.getColumnName());
            }

            if (columnChangeInfo.shouldAlterSequenceName() && columnChangeInfo.getTemporarySequenceName() == null) {
                ddlRenderer.renderAlterSequenceName(commands, dbColumn.getSequence(), modelColumn.getSequence().getName());
                dbColumn.getSequence().setName(modelColumn.getSequence().getName());
            }
        }
    }

    /**
     * Gives columns and sequences that hold a temporary name their model name; all column renames
     * are rendered before any sequence rename.
     */
    private void renderDelayedColumnRenames(List<SQLCommand> commands, DdlRenderer ddlRenderer, Table dbTable, List<ColumnChangeInfo> renamesToDoLater, List<ColumnChangeInfo> sequenceRenamesToDoLater) {
        for (ColumnChangeInfo columnChangeInfo : renamesToDoLater) {
            Column dbColumn = columnChangeInfo.getDbColumn();
            Column modelColumn = columnChangeInfo.getModelColumn();
            ddlRenderer.renderAlterColumnName(commands, dbColumn, modelColumn.getColumnName());
            dbTable.changeColumnName(dbColumn, modelColumn.getColumnName());
        }

        for (ColumnChangeInfo columnChangeInfo : sequenceRenamesToDoLater) {
            Column dbColumn = columnChangeInfo.getDbColumn();
            Column modelColumn = columnChangeInfo.getModelColumn();
            ddlRenderer.renderAlterSequenceName(commands, dbColumn.getSequence(), modelColumn.getSequence().getName());
            dbColumn.getSequence().setName(modelColumn.getSequence().getName());
        }
    }

    /**
     * Any sequence of the new column is rendered before the column is added. The column is then
     * copied into the in-memory db table so it shows up in that table's later checks.
     */
    private void createColumn(List<SQLCommand> commands, DdlRenderer ddlRenderer, Column columnToCreate, Table dbTable) {
        if (columnToCreate.getSequence() != null) {
            ddlRenderer.renderCreateSequence(commands, columnToCreate.getSequence());
        }

        ddlRenderer.renderAddAndFillColumn(commands, columnToCreate);
        copyColumnToTable(columnToCreate, dbTable);
    }

    /**
     * Renders the table from the model, then a sequence for each column that has one, then the
     * model table's indices. Unique constraints are not rendered here; they come from the change
     * info in renderCreatesOrUpdates.
     */
    public void createTable(List<SQLCommand> commands, DdlRenderer ddlRenderer, Table modelTable) {
        ddlRenderer.renderCreateTable(commands, modelTable);

        // create sequences
        for(Column column: modelTable.getColumns()) {
            if (column.getSequence() != null) {
                ddlRenderer.renderCreateSequence(commands, column.getSequence());
            }
        }

        for(Index index: modelTable.getIndices()) {
            ddlRenderer.renderCreateIndex(commands, index);
        }
    }

    /**
     * Builds one UPDATE on the given table that sets the mapped sub-meta-object name column to the
     * new name where it equals the old name. Example: old "A" and new "B" turn every row holding
     * "A" into "B".
     */
    private void updateSubMetaObjectName(List<SQLCommand> commands, Table updateddTable, String oldMetaObjectName, String newMetaObjectName) {
        UpdateQuery query = new UpdateQuery(new FromLocation(updateddTable.getTableName()));
        SelectorLocation field = new SelectorLocation(mapper.getMappedSubMetaObjectNameColumnName());
        query.addUpdateTerm(
                new UpdateTerm(field, new ValueString(newMetaObjectName)));

        WhereClause whereClause = new WhereClause();
        WhereTerm term = new WhereTerm();
        term.setLeftElementField(field);
        term.setRightElementField(new ValueString(oldMetaObjectName));
        whereClause.addItem(term);
        query.setWhereClause(whereClause);
        QueryStringBuilder sqlStringBuilder = dmlRenderer.render(query);
        commands.add(new SqlCommandImpl(sqlStringBuilder));
    }

    /**
     * Adds a new Column bound to the target table with the source's name, type, length, precision,
     * scale, default, auto-number and required flag; no sequence is passed, so the copy has none
     * from this constructor.
     */
    private void copyColumnToTable(Column columnToCopy, Table tableToCopyTo) {
        tableToCopyTo.addColumn(
                new Column(tableToCopyTo,
                        columnToCopy.getColumnName(),
                        columnToCopy.getType(),
                        columnToCopy.getLength(),
                        columnToCopy.getPrecision(),
                        columnToCopy.getScale(),
                        columnToCopy.getDefaultValue(),
                        columnToCopy.isAutoNumber(),
                        columnToCopy.isRequired()));
    }
}
