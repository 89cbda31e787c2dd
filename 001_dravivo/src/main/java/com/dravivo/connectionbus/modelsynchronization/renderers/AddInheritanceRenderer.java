/*
 * Adds inheritance for a changed table by passing the table change info and command list to the
 * wrapped InheritanceRenderer, which appends its row copy and id update commands to that list.
 */
package com.dravivo.connectionbus.modelsynchronization.renderers;

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.TableChangeInfo;

import java.util.List;

public class AddInheritanceRenderer {
    private InheritanceRenderer inheritanceRenderer;

    public AddInheritanceRenderer(InheritanceRenderer inheritanceRenderer){
        this.inheritanceRenderer = inheritanceRenderer;
    }

    protected void addInheritance(TableChangeInfo tableChangeInfo, List<SQLCommand> inheritanceProcessingCommands) {
        inheritanceRenderer.copyRowsAndUpdateIds(tableChangeInfo, inheritanceProcessingCommands);
    }
}
