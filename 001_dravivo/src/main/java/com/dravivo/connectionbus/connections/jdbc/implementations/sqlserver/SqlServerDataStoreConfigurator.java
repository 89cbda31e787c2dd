/*
 * Configures a JDBC data store for SQL Server: it checks the connection settings, builds
 * SQLServerDataSource objects, and supplies the SQL Server mapper and renderers. It also produces
 * the SQL commands needed for setup and upgrades. createDataSource and createAdminDataSource both
 * start from createDefaultDataSource, and only the former sets the database name; createDatabase
 * uses the admin source to list sys.databases and issue CREATE DATABASE.
 * getInitialDatabaseCommands inspects the live database and returns only the isolation commands
 * whose setting differs from what is wanted. getPresynchronizationCommands adds datetime
 * conversion commands to the base class commands.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.sqlserver;

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.Version;
import com.dravivo.connectionbus.configuration.DataStorageConfiguration;
import com.dravivo.connectionbus.connections.jdbc.DatabaseConfiguration;
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore;
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStoreConfigurator;
import com.dravivo.connectionbus.connections.jdbc.rendering.IOqlRenderer;
import com.dravivo.connectionbus.connections.jdbc.rendering.QueryStringBuilder;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingModel;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DdlRenderer;
import com.dravivo.logging.ILogNode;
import com.microsoft.sqlserver.jdbc.SQLServerDataSource;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.sql.DataSource;

import scala.Option;
import scala.collection.JavaConverters;
import scala.util.Either;

public class SqlServerDataStoreConfigurator extends JdbcDataStoreConfigurator {

    /**
     * Created once per configurator; getMapper returns this same instance on every call.
     */
    private Mapper mapper = new SqlServerMapper();

    /**
     * One renderer instance, given a reference to this configurator, is shared by all callers of
     * getDmlRenderer.
     */
    private IOqlRenderer dmlRenderer = new SqlServerRenderer(this);

    public SqlServerDataStoreConfigurator(DatabaseConfiguration configuration, ILogNode logger) {
        super(configuration, logger);
    }

    @Override
    protected DatabaseConfiguration validate(DatabaseConfiguration configuration) {
        if (configuration.jdbcUrl().isEmpty() && configuration.host().isEmpty()) {
            throw new ConnectionBusRuntimeException("DatabaseJdbcUrl and DatabaseHost have no value.");
        }
        if (!configuration.useIntegratedSecurity() && configuration.userName().isEmpty()) {
            throw new ConnectionBusRuntimeException("DatabaseUserName has no value.");
        }
        if (!configuration.useIntegratedSecurity() && configuration.password().isEmpty()) {
            throw new ConnectionBusRuntimeException("DatabasePassword has no value.");
        }
        return configuration;
    }

    @Override
    public Mapper getMapper() {
        return mapper;
    }

    @Override
    public IOqlRenderer getDmlRenderer() {
        return dmlRenderer;
    }

    @Override
    public DdlRenderer getDdlRenderer(JdbcDataStore dataStore) {
        return new SqlServerDdlRenderer(dataStore);
    }

    /**
     * A JDBC URL, when present, is used as is, and host, port and SSL settings are then ignored.
     * Without one, the host is split into server and instance, so "db01\SQLEXPRESS" gives server
     * "db01" and instance "SQLEXPRESS", while "a\b\c" is rejected.
     */
    private SQLServerDataSource createDefaultDataSource() {
        SQLServerDataSource sqlServerDataSource = new SQLServerDataSource();

        if (configuration.jdbcUrl().isEmpty()) {
            // Without a URL a database name is required even for the admin source, although this
            // method never sets it.
            if (configuration.databaseName().isEmpty()) {
                throw new ConnectionBusRuntimeException("Database name is not set.");
            }

            String hostName = configuration.hostName().get();
            // The regex is a character class matching a single backslash.
            String[] hostNameParts = hostName.split("[\\\\]");

            sqlServerDataSource.setServerName(hostNameParts[0]);
            if (hostNameParts.length == 2) {
                sqlServerDataSource.setInstanceName(hostNameParts[1]);
            } else if (hostNameParts.length > 2) {
                throw new ConnectionBusRuntimeException("Invalid SQL Server host name '" + hostName + "'.");
            }

            Either<String, Option<Object>> portNumber = configuration.portNumber();
            // Takes the Right side of the Either, an optional port; when it is empty no port is
            // set on the source.
            Option<Object> portNumberOption = portNumber.right().get();
            if (portNumberOption.isDefined()) {
                // The port is held as Object inside the Option, so it is cast back to Integer.
                sqlServerDataSource.setPortNumber((Integer) portNumberOption.get());
            }
            if (configuration.useSsl()) {
                useSsl(sqlServerDataSource);
            }
        } else {
            sqlServerDataSource.setURL(configuration.jdbcUrl().get());
        }

        // Integrated security replaces user and password; otherwise validate has already required
        // both to be present.
        if (configuration.useIntegratedSecurity()) {
            sqlServerDataSource.setIntegratedSecurity(true);
        } else {
            sqlServerDataSource.setUser(configuration.userName().get());
            sqlServerDataSource.setPassword(configuration.password().get());
        }

        sqlServerDataSource.setApplicationName("Dravivo");
        // Makes the driver report only the last update count of a statement instead of one count
        // per inner statement.
        sqlServerDataSource.setLastUpdateCount(true);

        return sqlServerDataSource;
    }

    /**
     * Turns on encryption and requires the server certificate to be validated rather than trusted
     * without checking.
     */
    public static void useSsl(SQLServerDataSource sqlServerDataSource) {
        sqlServerDataSource.setEncrypt(true);
        sqlServerDataSource.setTrustServerCertificate(false);
    }

    @Override
    protected DataSource createDataSource() {
        SQLServerDataSource sqlServerDataSource = createDefaultDataSource();
        if (configuration.databaseName().isDefined()) {
            sqlServerDataSource.setDatabaseName(configuration.databaseName().get());
        }
        return sqlServerDataSource;
    }

    @Override
    protected DataSource createAdminDataSource() {
        SQLServerDataSource sqlServerDataSource = createDefaultDataSource();
        return sqlServerDataSource;
    }

    @Override
    public Connection createStreamingConnection(Connection connection) {
        return new SqlServerStreamingConnection(connection);
    }

    @Override
    public void createDatabase() {
        // Read before the try, so an empty name option fails without being wrapped.
        String databaseName = getConfiguration().databaseName().get();
        String showDatabasesQuery = "SELECT [name] FROM sys.databases ORDER BY [name]";
        Connection connection = null;
        try {
            connection = getAdminDataSource().getConnection();
            ResultSet resultSet = connection.createStatement().executeQuery(showDatabasesQuery);
            while (resultSet.next()) {
                String existingName = resultSet.getString(1);
                if (databaseName.equals(existingName)) {
                    throw new ConnectionBusRuntimeException("Error occurred. Database '" + databaseName
                            + "' must be created, but it exists already.");
                }
            }
            Statement statement = connection.createStatement();
            // closing brackets are doubled so the name stays inside the bracketed identifier
            statement.execute("CREATE DATABASE [" + databaseName.replace("]", "]]") + "]");
            statement.close();
        } catch (Exception e) {
            throw new ConnectionBusRuntimeException(e);
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Throwable e) {
            }
        }
    }

    @Override
    public List<SQLCommand> getInitialDatabaseCommands(DataStorageConfiguration configuration) {
        List<SQLCommand> commands = new ArrayList<>();

        boolean readCommittedSnapshotNeeded = true;

        if (!configuration.readCommittedSnapshot()) {
            readCommittedSnapshotNeeded = false;
            // Only reached when the flag was just set to false, so this always logs false.
            getLogger().debug("ReadCommittedSnapshot set in configuration: " + readCommittedSnapshotNeeded);
        }
        try (Connection connection = getDataSource().getConnection()) {
            if (!CompatibilityLevelChecker.isCompatibilityLevelSupported(connection)) {
                throw new ConnectionBusRuntimeException(
                        "The compatibility level for this database is lower than the minimum supported version.");
            }
            boolean readCommittedSnapshotIsOn = ReadCommittedSnapshotIsolationChecker
                    .isReadCommittedSnapshotOn(connection);
            if (readCommittedSnapshotIsOn != readCommittedSnapshotNeeded) {
                commands.add(ReadCommittedSnapshotIsolationChecker
                        .getSqlCommand(connection.getCatalog(), readCommittedSnapshotNeeded));
            }
            if (!SnapshotIsolationLevelChecker.isSnapshotIsolationLevelOn(connection)) {
                commands.add(SnapshotIsolationLevelChecker.enablerCommand(connection.getCatalog()));
            }
        } catch (SQLException e) {
            throw new ConnectionBusRuntimeException(e);
        }
        return commands;
    }

    @Override
    public Collection<SQLCommand> getPresynchronizationCommands(JdbcDataStore dataStore, Version upgradeVersion,
            MappingModel mapping) {
        Collection<SQLCommand> commands = new ArrayList<>();
        // Base class commands come first, followed by any datetime conversion commands.
        commands.addAll(super.getPresynchronizationCommands(dataStore, upgradeVersion, mapping));
        commands.addAll(handleDateTimeToDateTime2Conversion(dataStore, upgradeVersion, mapping));
        return commands;
    }

    private Collection<SQLCommand> handleDateTimeToDateTime2Conversion(JdbcDataStore dataStore, Version upgradeVersion,
            MappingModel mapping) {
        // Conversion commands are produced only when the upgrade version is below 4.1; for
        // example, 4.0 yields them and 4.1 yields an empty list. The Scala collection is wrapped
        // as a Java collection.
        if (upgradeVersion.compareTo(Version.parse("4.1")) < 0) {
            return JavaConverters.asJavaCollectionConverter(
                    new DateTimeToDateTime2Converter(dataStore, mapping).commands())
                            .asJavaCollection();
        }
        return Collections.emptyList();
    }

    @Override
    public String getSchemaPattern() {
        return null;
    }

    @Override
    public String queryPlan(Connection connection, QueryStringBuilder queryString, ILogNode logger) {
        // Returns a fixed message; no query is sent to the database.
        return "Query plans for SQL Server database are not supported at the moment.";
    }

}
