/*
 * Exposes a single SQLCommand through its only method.
 */
package com.dravivo.basis.connectionbus.modelsynchronization;

public interface CurrentSQLCommand {
    SQLCommand getCommand();
}
