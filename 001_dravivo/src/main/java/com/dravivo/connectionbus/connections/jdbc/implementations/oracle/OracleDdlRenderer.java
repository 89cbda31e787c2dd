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

    @Override
    public void renderColumnTypeChange(List<SQLCommand> commands, Column dbColumn, Column modelColumn) {
        add(commands, "ALTER TABLE " + quote(dbColumn.getTable().getTableName()) + " MODIFY ("
            + quote(dbColumn.getColumnName()) + " " + columnDefinition(modelColumn) + ")");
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
