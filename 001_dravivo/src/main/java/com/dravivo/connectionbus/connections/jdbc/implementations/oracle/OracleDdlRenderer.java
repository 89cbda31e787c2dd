package com.dravivo.connectionbus.connections.jdbc.implementations.oracle;

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand;
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Sequence;
import com.dravivo.connectionbus.modelsynchronization.renderers.InheritanceRenderer;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DdlRenderer;

import java.util.List;

/**
 * Oracle's DDL: a retyped column is modified in place, a sequence is renamed with RENAME and
 * restarted by creating it anew, since Oracle 10.2 cannot restart a sequence.
 */
public class OracleDdlRenderer extends DdlRenderer {

    public OracleDdlRenderer(JdbcDataStore store) {
        super(store);
    }

    /**
     * A column that becomes an nclob, or stops being one, can't be modified in place: its values
     * move through a new column that then takes its name.
     */
    @Override
    public void renderColumnTypeChange(List<SQLCommand> commands, Column dbColumn, Column modelColumn) {
        String table = quote(dbColumn.getTable().getTableName());
        String column = quote(dbColumn.getColumnName());
        String definition = columnDefinition(modelColumn);
        boolean toClob = definition.equals("nclob");
        if (toClob != columnDefinition(dbColumn).equals("nclob")) {
            String moved = quote(dbColumn.getColumnName() + "$clob");
            add(commands, "ALTER TABLE " + table + " ADD " + moved + " " + definition);
            add(commands, "UPDATE " + table + " SET " + moved + " = " + (toClob ? "TO_NCLOB(" : "TO_NCHAR(") + column + ")");
            add(commands, "ALTER TABLE " + table + " DROP COLUMN " + column);
            add(commands, "ALTER TABLE " + table + " RENAME COLUMN " + moved + " TO " + column);
        } else {
            add(commands, "ALTER TABLE " + table + " MODIFY (" + column + " " + definition + ")");
        }
    }

    @Override
    public String longTypeName() {
        return "number(20)";
    }

    @Override
    public void renderAlterSequence(List<SQLCommand> commands, Sequence sequence) {
        renderDropSequence(commands, sequence);
        add(commands, "CREATE SEQUENCE " + quote(sequence.getName()) + " START WITH " + sequence.getStartValue());
    }

    @Override
    public void renderAlterSequenceName(List<SQLCommand> commands, Sequence sequence, String newName) {
        add(commands, "RENAME " + quote(sequence.getName()) + " TO " + quote(newName));
    }

    @Override
    public InheritanceRenderer inheritanceRenderer() {
        return new OracleInheritanceRenderer(store(), this);
    }
}
