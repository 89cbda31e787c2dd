/*
 * Renders SQL Server's forms of renaming tables, columns and sequences, retyping a column and
 * dropping an index, appending each as a command to the caller's list. Because quote is
 * overridden, every name quoted here or by inherited DdlRenderer methods gets brackets. Renames
 * pass the current quoted name and the new name as bound parameters to sp_rename.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.sqlserver;

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand;
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Index;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Sequence;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Table;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DdlRenderer;

import java.util.List;

/**
 * SQL Server's DDL: names are bracketed as in SqlServerRenderer, renames go through sp_rename with
 * the names as parameters, and an index is dropped from its table.
 */
public class SqlServerDdlRenderer extends DdlRenderer {

    public SqlServerDdlRenderer(JdbcDataStore store) {
        super(store);
    }

    @Override
    public String quote(String name) {
        // Example: a name a]b becomes [a]]b], since a single ']' would end the bracketed name.
        return "[" + name.replace("]", "]]") + "]";
    }

    @Override
    public void renderAlterTableName(List<SQLCommand> commands, Table table, String newName) {
        // The old name is quoted so sp_rename can find the table; the new name is bound as it is.
        add(commands, "EXEC sp_rename ?, ?", quote(table.getTableName()), newName);
    }

    @Override
    public void renderAlterColumnName(List<SQLCommand> commands, Column column, String newName) {
        // The column is identified as [table].[column], and 'COLUMN' tells sp_rename what kind of
        // object is renamed.
        add(commands, "EXEC sp_rename ?, ?, 'COLUMN'",
            quote(column.getTable().getTableName()) + "." + quote(column.getColumnName()), newName);
    }

    /** ALTER COLUMN makes a column nullable unless NOT NULL is repeated. */
    @Override
    public void renderColumnTypeChange(List<SQLCommand> commands, Column dbColumn, Column modelColumn) {
        add(commands, "ALTER TABLE " + quote(dbColumn.getTable().getTableName()) + " ALTER COLUMN "
            + quote(dbColumn.getColumnName()) + " " + columnDefinition(modelColumn)
            + (modelColumn.isRequired() ? " NOT NULL" : ""));
    }

    @Override
    public void renderAlterSequenceName(List<SQLCommand> commands, Sequence sequence, String newName) {
        add(commands, "EXEC sp_rename ?, ?, 'OBJECT'", quote(sequence.getName()), newName);
    }

    @Override
    public void renderDropIndex(List<SQLCommand> commands, Index index) {
        add(commands, "DROP INDEX " + quote(index.getName()) + " ON " + quote(index.getTable().getTableName()));
    }
}
