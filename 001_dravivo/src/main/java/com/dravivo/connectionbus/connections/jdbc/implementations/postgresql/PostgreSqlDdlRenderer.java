/*
 * Renders PostgreSQL's form of changing a column's type; all other DDL is inherited from
 * DdlRenderer.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.postgresql;

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand;
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DdlRenderer;

import java.util.List;

/**
 * PostgreSQL's DDL: a retyped column converts its values with a cast.
 */
public class PostgreSqlDdlRenderer extends DdlRenderer {

    public PostgreSqlDdlRenderer(JdbcDataStore store) {
        super(store);
    }

    @Override
    public void renderColumnTypeChange(List<SQLCommand> commands, Column dbColumn, Column modelColumn) {
        String definition = columnDefinition(modelColumn);
        // With definition D and column c, the command reads ALTER TABLE t ALTER COLUMN c TYPE D
        // USING c::D, so the same D serves as the new type and as the cast applied to each stored
        // value.
        add(commands, "ALTER TABLE " + quote(dbColumn.getTable().getTableName()) + " ALTER COLUMN "
            + quote(dbColumn.getColumnName()) + " TYPE " + definition
            + " USING " + quote(dbColumn.getColumnName()) + "::" + definition);
    }
}
