/*
 * Renders the HSQLDB forms of two column changes for model synchronization, renaming and retyping,
 * and appends one SQL command per change to the caller's list. All other DDL comes unchanged from
 * DdlRenderer. Names go through the inherited quote.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.hsqldb;

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand;
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DdlRenderer;

import java.util.List;

/**
 * HSQLDB's DDL: columns are renamed and retyped through ALTER COLUMN.
 */
public class HsqldbDdlRenderer extends DdlRenderer {

    public HsqldbDdlRenderer(JdbcDataStore store) {
        super(store);
    }

    @Override
    public void renderAlterColumnName(List<SQLCommand> commands, Column column, String newName) {
        add(commands, "ALTER TABLE " + quote(column.getTable().getTableName()) + " ALTER COLUMN "
            + quote(column.getColumnName()) + " RENAME TO " + quote(newName));
    }

    @Override
    public void renderColumnTypeChange(List<SQLCommand> commands, Column dbColumn, Column modelColumn) {
        // Table and column names come from the database column and the target type from the model
        // column.
        add(commands, "ALTER TABLE " + quote(dbColumn.getTable().getTableName()) + " ALTER COLUMN "
            + quote(dbColumn.getColumnName()) + " SET DATA TYPE " + columnDefinition(modelColumn));
    }
}
