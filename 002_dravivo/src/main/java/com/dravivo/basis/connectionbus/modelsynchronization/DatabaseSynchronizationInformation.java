/*
 * Holds a list of DDL commands; the adding and clearing methods return the holder, so calls can be
 * chained.
 */
package com.dravivo.basis.connectionbus.modelsynchronization;

import java.util.List;

public interface DatabaseSynchronizationInformation {
    List<SQLCommand> getDDLCommands();

    DatabaseSynchronizationInformation addDDLCommands(List<SQLCommand> commands);

    DatabaseSynchronizationInformation clearDDLCommands();
}
