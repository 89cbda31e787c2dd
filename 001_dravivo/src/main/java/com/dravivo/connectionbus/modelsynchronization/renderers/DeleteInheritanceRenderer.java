/*
 * Renders the commands that take a table out of an inheritance hierarchy. System attributes are
 * moved through InheritanceRenderer first, then each ancestor table loses the rows matching the
 * sub table's primary keys, along with their association rows. The DML renderer and helper queries
 * come from the same InheritanceRenderer.
 */
package com.dravivo.connectionbus.modelsynchronization.renderers;

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand;
import com.dravivo.connectionbus.modelsynchronization.SqlCommandImpl;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.InheritanceInfo;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.TableChangeInfo;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Table;
import com.dravivo.connectionbus.retrieve.query.oql.DeleteQuery;

import java.util.List;

public class DeleteInheritanceRenderer {
    private final InheritanceRenderer inheritanceRenderer;

    public DeleteInheritanceRenderer(InheritanceRenderer inheritanceRenderer) {
        this.inheritanceRenderer = inheritanceRenderer;
    }

    protected void deleteInheritance(TableChangeInfo tableChangeInfo, List<SQLCommand> commands) {
        // The db inheritance info and its super info are used without null checks, so both must be
        // present.
        InheritanceInfo dbInheritanceInfo = tableChangeInfo.getDbInheritanceInfo();
        inheritanceRenderer.moveSystemAttributes(dbInheritanceInfo, commands);

        deleteSuperTableRows(dbInheritanceInfo.getTable(), dbInheritanceInfo.getSuperInheritanceInfo(), commands);
    }

    /**
     * The sub table's primary key column is reused at every level. Recursion climbs until an info
     * has no super; for C under B under A, rows are deleted from B and then A.
     */
    protected void deleteSuperTableRows(Table subTable, InheritanceInfo superInheritanceInfo, List<SQLCommand> commands) {
        Column subPrimaryKeyColumn = InheritanceRenderer.getPrimaryKeyColumn(subTable);
        Column superPrimaryKeyColumn = InheritanceRenderer.getPrimaryKeyColumn(superInheritanceInfo.getTable());

        DeleteQuery query = InheritanceRenderer.getDeleteQuery(subPrimaryKeyColumn, superInheritanceInfo.getTable().getTableName(), superPrimaryKeyColumn);
        commands.add(new SqlCommandImpl(inheritanceRenderer.getDmlRenderer().render(query)));

        inheritanceRenderer.deleteAssociationRows( superInheritanceInfo, subPrimaryKeyColumn, commands);

        if (superInheritanceInfo.getSuperInheritanceInfo() != null) {
            deleteSuperTableRows(subTable, superInheritanceInfo.getSuperInheritanceInfo(), commands);
        }
    }
}
