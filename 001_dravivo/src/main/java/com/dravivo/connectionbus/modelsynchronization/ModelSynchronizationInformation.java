/*
 * Carries the result of a synchronization analysis: the DDL commands to run, why they are needed,
 * and whether the database is ready to use as is. The renderer turns the commands into plain SQL
 * strings, and the connection manager is handed on to whoever executes them. Readiness can only be
 * switched on. Reason is an int holding one of the constants below.
 */
package com.dravivo.connectionbus.modelsynchronization;

import com.dravivo.basis.connectionbus.modelsynchronization.DatabaseSynchronizationInformation;
import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand;
import com.dravivo.connectionbus.connections.jdbc.ConnectionManager;
import com.dravivo.connectionbus.connections.jdbc.rendering.IOqlRenderer;

import java.util.ArrayList;
import java.util.List;

public class ModelSynchronizationInformation implements DatabaseSynchronizationInformation {
    private boolean shouldCreateDatabase;
    private String databaseName;
    /**
     * This is the caller's list itself, so addDDLCommands and clearDDLCommands change that list in
     * place.
     */
    private final List<SQLCommand> ddlCommands;
    private final IOqlRenderer oqlRenderer;
    /**
     * There is no way to reset this once setReady has been called.
     */
    private boolean isReady;
    private int reason;
    private ConnectionManager connectionManager;

    /**
     * Reason codes stored by setReason. ModelSynchronizationUpdater sets DOMAIN_MODEL_UPDATE for
     * rendered model changes and MIGRATION_UPDATE for pending migration commands.
     */
    public static final int DOMAIN_MODEL_UPDATE = 1;
    public static final int MIGRATION_UPDATE = 3;
    public static final int DATABASE_COPY = 5;
    public static final int DATABASE_STRUCTURE_COPY_FROM_SOURCE = 6;

    public ModelSynchronizationInformation(List<SQLCommand> ddlCommands, IOqlRenderer oqlRenderer, ConnectionManager connectionManager) {
        this.oqlRenderer = oqlRenderer;
        // Stored without copying, so the caller and this object share one command list.
        this.ddlCommands = ddlCommands;
        this.connectionManager = connectionManager;
    }

    public void setShouldCreateDatabase(boolean shouldCreateDatabase) {
        this.shouldCreateDatabase = shouldCreateDatabase;
    }

    public boolean shouldCreateDatabase() {
        return this.shouldCreateDatabase;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public String getDatabaseName() {
        return this.databaseName;
    }

    @Override
    public List<SQLCommand> getDDLCommands() {
        return this.ddlCommands;
    }

    @Override
    public ModelSynchronizationInformation addDDLCommands(List<SQLCommand> commands) {
        // Appends in the given order and returns this, so calls can be chained.
        this.ddlCommands.addAll(commands);
        return this;
    }

    @Override
    public ModelSynchronizationInformation clearDDLCommands() {
        this.ddlCommands.clear();
        return this;
    }

    public List<String> getDeparameterizedQueries() {
        // With no commands the renderer is not called, and a fresh empty list is returned.
        if (this.ddlCommands.size() > 0) {
            return this.oqlRenderer.getAllRenderedQueries(this.ddlCommands);
        }
        return new ArrayList<>();
    }

    public boolean isReady() {
        return this.isReady;
    }

    public void setReady() {
        this.isReady = true;
    }

    public int getReason() {
        return this.reason;
    }

    public ModelSynchronizationInformation setReason(int reason) {
        this.reason = reason;
        return this;
    }

    public ConnectionManager getConnectionManager() {
        return connectionManager;
    }

}
