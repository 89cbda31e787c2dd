package com.dravivo.connectionbus.modelsynchronization;

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand;
import com.dravivo.connectionbus.ConnectionBusImpl;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.Version;
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingConstants;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingUpdater;
import com.dravivo.connectionbus.modelsynchronization.migration.PreanalysisPhaseMigrationHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import scala.jdk.javaapi.CollectionConverters;

/**
 * After the schema is in sync, the system version table names the version of this connection bus:
 * the row is written when missing and updated when it names another version. The administrator
 * account of the parameters (user name, password and user role) is not stored here: the runtime
 * makes it after the start where no user of that name exists, through data calls under the
 * licence check.
 */
public final class SystemVersionTableUpdater {

    private SystemVersionTableUpdater() { }

    public static void update(JdbcDataStore store, String adminUser, String adminPassword, String adminName) {
        MappingConstants mc = new MappingConstants(store.getMapper());
        MappingUpdater updater = new MappingUpdater(store);
        List<SQLCommand> commands = new ArrayList<>();
        try (Connection connection = store.getConnection()) {
            String stored = null;
            try (Statement statement = connection.createStatement();
                 ResultSet row = statement.executeQuery("SELECT \"" + mc.getVersionVersionnumber() + "\" FROM \"" + mc.getVersion() + "\"")) {
                if (row.next()) {
                    stored = row.getString(1);
                }
            }
            if (stored == null) {
                updater.addInsertVersionCommands(commands, ConnectionBusImpl.VERSION, new Date(), PreanalysisPhaseMigrationHelper.VERSION());
            } else if (Version.parse(stored).compareTo(ConnectionBusImpl.VERSION) != 0) {
                updater.addUpdateVersionCommands(commands, ConnectionBusImpl.VERSION, new Date());
            }
            for (SQLCommand command : commands) {
                try (PreparedStatement statement = connection.prepareStatement(command.getValue())) {
                    List<Object> parameters = CollectionConverters.asJava(command.getParameters());
                    for (int i = 0; i < parameters.size(); i++) {
                        statement.setObject(i + 1, parameters.get(i));
                    }
                    statement.execute();
                }
            }
        } catch (SQLException e) {
            throw new ConnectionBusRuntimeException("Updating the system version table failed", e);
        }
    }
}
