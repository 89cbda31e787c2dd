/*
 * Configures an HSQLDB data store: it supplies the mapper, DML and DDL renderers, and builds a
 * JDBCDataSource either from an explicit JDBC URL or from a file path under the built-in database
 * folder. createDataSource opens only an existing file database, while createDatabase allows
 * creation and then sets the file write delay. The shouldShutdown flag, set while building a data
 * source from an explicit URL, decides whether shutdown sends SHUTDOWN before delegating to the
 * base class. getInitialDatabaseCommands inspects the live database and returns, without running
 * them, a command from ConcurrencyControlModelChecker when its isMvccOn check fails and a CREATE
 * FUNCTION for MX_TOLOCALDATETIME when that function is absent.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.hsqldb;

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.configuration.DataStorageConfiguration;
import com.dravivo.connectionbus.connections.jdbc.DatabaseConfiguration;
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore;
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStoreConfigurator;
import com.dravivo.connectionbus.connections.jdbc.rendering.IOqlRenderer;
import com.dravivo.connectionbus.connections.jdbc.rendering.QueryStringBuilder;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.modelsynchronization.SqlCommandImpl;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DdlRenderer;
import com.dravivo.logging.ILogNode;

import java.io.File;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import org.hsqldb.jdbc.JDBCDataSource;

public class HsqldbDataStoreConfigurator extends JdbcDataStoreConfigurator {

    /**
     * Starts true and is cleared only for an explicit URL that shouldStayAlive accepts.
     */
    private boolean shouldShutdown = true;
    /**
     * Schemes that shouldStayAlive accepts in URLs of the form jdbc:hsqldb:<scheme>://.
     */
    private List<String> schemes;
    private Mapper mapper = new HsqldbMapper();
    /**
     * The renderer is built with the same mapper instance that getMapper returns.
     */
    private IOqlRenderer dmlRenderer = new HsqldbRenderer(mapper);

    public HsqldbDataStoreConfigurator(DatabaseConfiguration configuration, ILogNode logger) {
        super(configuration, logger);
        this.schemes = Arrays.asList("hsql", "hsqls", "http", "https");
    }

    @Override
    protected DatabaseConfiguration validate(DatabaseConfiguration configuration) {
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
    public DdlRenderer getDdlRenderer(JdbcDataStore store) {
        return new HsqldbDdlRenderer(store);
    }

    private DataSource createDefaultDataSource(boolean create) {
        // HSQLDB 2.7 runs only the Java functions whose classes this property names.
        System.setProperty("hsqldb.method_class_names", DateTimeLocalizationConverter.class.getName() + ".*");
        JDBCDataSource dataSource = new JDBCDataSource();

        // With no explicit URL, a file URL is built from the database name under the built-in
        // database path.
        if (configuration.jdbcUrl().isEmpty()) {
            if (configuration.databaseName().isEmpty()) {
                throw new ConnectionBusRuntimeException("Database name is not set.");
            }

            StringBuilder sb = new StringBuilder();
            sb.append("jdbc:hsqldb:file:");
            String dbName = configuration.databaseName().get();
            // For example, databaseName "app" with builtInDatabasePath "/data" gives
            // jdbc:hsqldb:file:/data/hsqldb/app/app on a system using "/" as separator.
            java.io.File f = new java.io.File(this.configuration.builtInDatabasePath(), "hsqldb/" + dbName + "/" + dbName);
            sb.append(f.toString());
            if (!create){
                // ifexists=true makes HSQLDB refuse to create a database that is not already
                // there, so only createDatabase can create one.
                sb.append(";ifexists=true");
            }

            dataSource.setUrl(sb.toString());
        } else {
            String url = configuration.jdbcUrl().get();

            dataSource.setUrl(url);
            // The URL is trimmed and lowercased before the check; a URL judged to stay alive means
            // shutdown sends no SHUTDOWN.
            this.shouldShutdown = !this.shouldStayAlive(url.trim().toLowerCase());
        }

        // The same fixed user SA with an empty password is set for both file and explicit URLs.
        dataSource.setUser("SA");
        dataSource.setPassword("");

        return dataSource;
    }

    private boolean shouldStayAlive(String url) {
        if (url.contains(":mem:")) {
            return true;
        }

        if (url.contains(":file:")) {
            return false;
        }

        if (!url.contains("://")) {
            return false;
        }

        // Skips the 12-character "jdbc:hsqldb:" prefix, so the scheme is the text between it and
        // "://".
        int databaseUrlStartPosition = 12; //jdbc:hsqldb:
        String scheme = url.substring(databaseUrlStartPosition, url.indexOf("://"));
        return this.schemes.contains(scheme);
    }

    @Override
    protected DataSource createDataSource() {
        return createDefaultDataSource(false);
    }

    @Override
    protected DataSource createAdminDataSource() {
        // No separate admin data source is provided for HSQLDB.
        return null;
    }

    @Override
    public Connection createStreamingConnection(Connection connection) {
        return new HsqldbStreamingConnection(connection);
    }

    @Override
    protected Connection createLockForUpdateConnection(Connection connection) {
        return new HsqldbRepeatableReadConnection(connection);
    }

    @Override
    public void createDatabase() {
        try {
            // create=true omits ifexists, so a missing file database is created when the
            // connection opens.
            DataSource dataSource = createDefaultDataSource(true);
            // The statement and connection are closed when the block exits.
            try (Connection c = dataSource.getConnection();
                 Statement creator = c.createStatement()) {

                // Sets HSQLDB's file write delay on the new database.
                creator.execute("SET FILES WRITE DELAY 1;");
            }
        } catch (SQLException e) {
            throw new ConnectionBusRuntimeException("Error creating database", e);
        }
    }

    @Override
    public void shutdown() {
        if (this.shouldShutdown) {
            // No need to call Connection.close before SHUTDOWN command
            // because the SHUTDOWN command will close all connections as per HSQLDB for in-process database.
            try {
                getDataSource().getConnection().createStatement().execute("SHUTDOWN");
            } catch (SQLException e) {
                getLogger().error("Error on shutdown HSQLDB database.", e);
            }
        }

        // The base shutdown always runs, whether SHUTDOWN was skipped or failed with a logged
        // SQLException.
        super.shutdown();
    }

    @Override
    public List<SQLCommand> getInitialDatabaseCommands(DataStorageConfiguration configuration) {
        List<SQLCommand> commands = new ArrayList<SQLCommand>();

        boolean hasFunction = false;
        // The connection is closed when both checks finish; the commands are run elsewhere.
        try (Connection connection = getDataSource().getConnection()) {
            if(!ConcurrencyControlModelChecker.isMvccOn(connection)){
                commands.add(ConcurrencyControlModelChecker.enablerCommand());
            }

            DatabaseMetaData metaData = connection.getMetaData();
            String procedureName = "MX_TOLOCALDATETIME";
            // Looks in schema PUBLIC; any returned row counts as the function existing.
            try (ResultSet rs = metaData.getFunctions(connection.getCatalog(), "PUBLIC", procedureName)) {
                hasFunction = rs.next();
            }
        }  catch (SQLException e) {
            throw new ConnectionBusRuntimeException(e);
        }


        if (!hasFunction) {
            String clazz = DateTimeLocalizationConverter.class.getName();
            // The Java body of the function is the first method that getDeclaredMethods returns
            // for DateTimeLocalizationConverter.
            Method method = DateTimeLocalizationConverter.class.getDeclaredMethods()[0];
            String methodName = method.getName();

            String javaFunction = clazz + '.' + methodName;

            StringBuilder sb = new StringBuilder();
            sb.append("CREATE FUNCTION ");
            sb.append("MX_TOLOCALDATETIME");
            sb.append("(v TIMESTAMP, timeZoneId NVARCHAR(50)) RETURNS TIMESTAMP ");
            sb.append("LANGUAGE JAVA DETERMINISTIC NO SQL ");
            // The CLASSPATH name points into DateTimeLocalizationConverter, whose methods the
            // hsqldb.method_class_names property set in createDefaultDataSource permits.
            sb.append("EXTERNAL NAME 'CLASSPATH:").append(javaFunction).append("'");

            commands.add(new SqlCommandImpl(sb.toString()));
        }

        return commands;
    }

    @Override
    public String getSchemaPattern() {
        // No schema pattern is returned for HSQLDB.
        return null;
    }

    @Override
    public String queryPlan(Connection connection, QueryStringBuilder query, ILogNode logger) {
        // A fixed message is returned in place of a query plan, and the connection and query are
        // not used.
        return "Query plans for HSQLDB database are not supported at the moment.";
    }
}
