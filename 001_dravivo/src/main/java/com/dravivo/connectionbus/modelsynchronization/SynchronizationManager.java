/*
 * Compares the main database with a mapping model built from the domain model, runs the resulting
 * SQL commands, and keeps a ready flag that callers can poll. analyze may first make a one-time
 * copy from a configured source database. In that case the first call returns the commands that
 * create the source's tables in the main database and parks the row inserts in sourceRows, and the
 * next call returns those inserts instead of running a fresh analysis. Otherwise a
 * ModelSynchronizationUpdater renders the changes, with mappingModel passed as the supplier of the
 * target model. execute runs whatever analyze returned in one transaction and publishes each
 * command as it runs, so another thread can follow progress through currentCommand(). Callers
 * alternate analyze and execute until isReady turns true.
 */
package com.dravivo.connectionbus.modelsynchronization;

import com.dravivo.basis.connectionbus.modelsynchronization.CurrentSQLCommand;
import com.dravivo.basis.connectionbus.modelsynchronization.DatabaseSynchronizationInformation;
import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.configuration.DataStorageConfiguration;
import com.dravivo.connectionbus.connections.jdbc.ConnectionManager;
import com.dravivo.connectionbus.connections.jdbc.DatabaseConfiguration;
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore;
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStoreConfigurator;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.modelsynchronization.ModelSynchronizationUpdater.UniquenessSyncMode;
import com.dravivo.connectionbus.modelsynchronization.analysis.DatabaseAnalyzer;
import com.dravivo.connectionbus.modelsynchronization.analysis.SortDirection;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.Association;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.Attribute;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.AttributeSequence;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.Entity;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.EntityIndex;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.IndexAttribute;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingModel;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.UniqueConstraint;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Table;
import com.dravivo.connectionbus.modelsynchronization.renderers.ChangeRenderer;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DdlRenderer;
import com.dravivo.datastorage.model.Model;
import com.dravivo.logging.ILogManager;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation.AssociationType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.function.Function;

import scala.Tuple2;
import scala.jdk.javaapi.CollectionConverters;

/**
 * Brings the main database in line with the domain model: analyze compares the database with the
 * mapping model of the domain model and renders the commands, execute runs them in order on one
 * connection and transaction. The database is ready when the last executed analysis needed no
 * further one (creating the system tables or migrating is followed by another analysis).
 * A new main database with a source database configured first becomes a copy of the source.
 */
public class SynchronizationManager {

    private final JdbcDataStore dataStore;
    private final Model model;
    private final ILogManager logManager;
    private final ILogNode logger;
    /**
     * Null, or with no DBMS type, JDBC URL and host all empty, means no source copy is attempted.
     */
    private final DatabaseConfiguration sourceDatabaseConfiguration;
    private final DataStorageConfiguration dataStorageConfiguration;
    /**
     * Turns the source configuration into the JDBC configurator that the source's connection
     * manager uses.
     */
    private final Function<DatabaseConfiguration, JdbcDataStoreConfigurator> configuratorLoader;
    private final ScheduledThreadPoolExecutor scheduledPool;

    /**
     * Written by analyze and execute and read by isReady, possibly on another thread; volatile
     * makes the latest write visible there.
     */
    private volatile boolean ready;
    /**
     * Set for each command while execute runs and cleared in its finally block; currentCommand()
     * reads it from other threads, hence volatile.
     */
    private volatile SQLCommand currentCommand;
    /**
     * Set the first time a configured source is considered, so later analyses skip the system
     * table check and the copy, whether or not a copy was made.
     */
    private boolean sourceChecked;
    /**
     * Row inserts prepared together with the structure copy; the next copyFromSource call hands
     * them out once and clears the field.
     */
    private ModelSynchronizationInformation sourceRows;

    public SynchronizationManager(JdbcDataStore dataStore, Model model, ILogManager logManager,
            DatabaseConfiguration sourceDatabaseConfiguration, DataStorageConfiguration dataStorageConfiguration,
            Function<DatabaseConfiguration, JdbcDataStoreConfigurator> configuratorLoader,
            ScheduledThreadPoolExecutor scheduledPool) {
        this.dataStore = dataStore;
        this.model = model;
        this.logManager = logManager;
        this.logger = logManager.getLogNode("ConnectionBus");
        this.sourceDatabaseConfiguration = sourceDatabaseConfiguration;
        this.dataStorageConfiguration = dataStorageConfiguration;
        this.configuratorLoader = configuratorLoader;
        this.scheduledPool = scheduledPool;
    }

    /**
     * Unique constraints are created, and refused on existing duplicates.
     */
    public DatabaseSynchronizationInformation analyze() {
        // With a source configured, the first call returns the structure copy and the second the
        // row copy; in every other case this returns null and the regular analysis below runs.
        ModelSynchronizationInformation information = copyFromSource();
        if (information == null) {
            // The updater calls back into mappingModel to build the target model it compares the
            // database against.
            information = new ModelSynchronizationUpdater(dataStore, logManager, model,
                    UniquenessSyncMode.ENFORCE_UNIQUENESS).analyzeAndRender(this::mappingModel, false);
        }
        // Ready only when the analysis marks itself ready and lists no commands; any result that
        // still carries commands keeps this false until execute runs them.
        ready = information.isReady() && information.getDDLCommands().isEmpty();
        return information;
    }

    /**
     * Runs the commands in order, each with its parameters bound by position; a failing command
     * rolls all of them back.
     */
    public void execute(DatabaseSynchronizationInformation information) {
        // One connection for all commands, closed by try-with-resources even after a rollback.
        try (Connection connection = dataStore.getConnection()) {
            // Auto-commit off makes the whole list one transaction: every command is committed
            // together or none is.
            connection.setAutoCommit(false);
            try {
                for (SQLCommand command : information.getDDLCommands()) {
                    // Published before the statement is prepared, so both currentCommand() and the
                    // error message name the command that fails, including on a prepare failure.
                    currentCommand = command;
                    logger.debug("Executing: " + command.getValue());
                    try (PreparedStatement statement = connection.prepareStatement(command.getValue())) {
                        // JDBC placeholders are numbered from 1, so list element i binds to
                        // placeholder i + 1; two parameters bind to placeholders 1 and 2.
                        List<Object> parameters = CollectionConverters.asJava(command.getParameters());
                        for (int i = 0; i < parameters.size(); i++) {
                            statement.setObject(i + 1, parameters.get(i));
                        }
                        statement.execute();
                    }
                }
                // Reached only after every command succeeded.
                connection.commit();
            } catch (SQLException e) {
                // Any SQLException, whether from prepare, bind or execute, undoes all commands run
                // so far in this call.
                connection.rollback();
                throw new ConnectionBusRuntimeException("Executing database synchronization command failed: "
                        + (currentCommand == null ? "" : currentCommand.getValue()), e);
            } finally {
                // Cleared and auto-commit restored on success and failure alike, before the
                // connection is closed.
                currentCommand = null;
                connection.setAutoCommit(true);
            }
        } catch (SQLException e) {
            // Covers failures outside the command loop: getting the connection, switching
            // auto-commit, commit, rollback and close.
            throw new ConnectionBusRuntimeException("Database synchronization failed", e);
        }
        // Reached only after a commit. The information must be a ModelSynchronizationInformation,
        // as analyze returns, or the cast throws ClassCastException; readiness comes from its flag
        // alone because its commands have now run.
        ready = ((ModelSynchronizationInformation) information).isReady();
    }

    /**
     * With a source database configured and a main database without system tables, the first
     * analysis gives the structure that the source's system tables describe, the second the rows of
     * the source's system, entity and association tables; null otherwise. A main database that
     * holds system tables is never overwritten. Auto number sequences start after the highest
     * value copied.
     */
    private ModelSynchronizationInformation copyFromSource() {
        // Taking and clearing sourceRows first means parked rows are returned exactly once.
        ModelSynchronizationInformation rows = sourceRows;
        sourceRows = null;
        // && binds tighter than ||, so the last three tests together mean no source is configured;
        // pending rows, an earlier check or no source all return the pending rows or null.
        if (rows != null || sourceChecked || sourceDatabaseConfiguration == null || sourceDatabaseConfiguration.dbmsType().isEmpty()
                && sourceDatabaseConfiguration.jdbcUrl().isEmpty() && sourceDatabaseConfiguration.host().isEmpty()) {
            return rows;
        }
        // Set before any check or copy, so if the copy throws, later analyses go straight to the
        // regular analysis.
        sourceChecked = true;
        String source = sourceDatabaseConfiguration.databaseIdentifier();
        // A main database with system tables has been synchronized before, so the source is not
        // copied onto it.
        if (new DatabaseAnalyzer(dataStore, logManager).hasSystemTables()) {
            logger.info("The main database holds system tables already; the source database " + source + " is ignored.");
            return null;
        }
        logger.info("Copying the source database " + source + " into the new main database.");
        // A separate connection manager for the source, shut down in the finally block whether the
        // copy succeeds or fails.
        ConnectionManager connections = new ConnectionManager(configuratorLoader, sourceDatabaseConfiguration,
                dataStorageConfiguration.jdbcLoginTimeout(), logger);
        try {
            // A data store on the source connections that shares the main store's core and
            // scheduled pool.
            JdbcDataStore sourceStore = new JdbcDataStore(dataStore.getCore(), null, connections, null, null, null, scheduledPool);
            // Opening and closing one connection first turns an unreachable source into a clear
            // error before any analysis of it starts.
            try (Connection connection = sourceStore.getConnection()) {
                logger.debug("Reached the source database " + source + ".");
            } catch (SQLException e) {
                throw new ConnectionBusRuntimeException("The source database " + source + " can't be reached: " + e.getMessage(), e);
            }
            // The source's own system tables describe its structure; the copy is built from them,
            // not from the domain model.
            MappingModel sourceModel = new DatabaseAnalyzer(sourceStore, logManager).readDatabaseModel();
            DdlRenderer sourceDdlRenderer = DdlRenderer.getInstance(sourceStore);
            for (Entity entity : sourceModel.getEntities()) {
                for (Attribute attribute : entity.getAttributes()) {
                    // Only concrete entities own a table, so only their auto number columns are
                    // queried. For example, a column maximum of 57 against a stored current value
                    // of 40 raises the sequence's current value to 57, while a maximum of 30
                    // leaves 40 in place.
                    Object max = attribute.isAutoNumber() && entity.isConcrete() ? sourceDdlRenderer.executeQuery("SELECT MAX("
                            + sourceDdlRenderer.quote(attribute.getColumnName()) + ") FROM " + sourceDdlRenderer.quote(entity.tableName())) : null;
                    if (max != null && ((Number) max).longValue() > attribute.getAttributeSequence().getCurrentDbValue()) {
                        attribute.getAttributeSequence().setCurrentDbValue(((Number) max).longValue());
                    }
                }
            }

            // Both lists come from the same source model in the same order, so index i pairs a
            // source table with the main table of the same entity or association, each built
            // through its own store's analyzer.
            List<Table> sourceTables = tables(sourceStore, sourceModel);
            List<Table> mainTables = tables(dataStore, sourceModel);
            List<SQLCommand> structure = new ArrayList<>();
            List<SQLCommand> copies = new ArrayList<>();
            ChangeRenderer changeRenderer = new ChangeRenderer(dataStore);
            DdlRenderer ddlRenderer = DdlRenderer.getInstance(dataStore);
            // Each table yields one create statement in structure and one insert per source row in
            // copies.
            for (int i = 0; i < mainTables.size(); i++) {
                changeRenderer.createTable(structure, ddlRenderer, mainTables.get(i));
                copyRows(sourceStore, sourceDdlRenderer, sourceTables.get(i), mainTables.get(i), ddlRenderer, copies);
            }
            // The structure has to exist before rows can be inserted, so the inserts wait for the
            // next analyze call while the structure is returned now.
            sourceRows = new ModelSynchronizationInformation(copies, dataStore.getQueryRenderer(), dataStore.getConnectionManager())
                    .setReason(ModelSynchronizationInformation.DATABASE_COPY);
            return new ModelSynchronizationInformation(structure, dataStore.getQueryRenderer(), dataStore.getConnectionManager())
                    .setReason(ModelSynchronizationInformation.DATABASE_STRUCTURE_COPY_FROM_SOURCE);
        } finally {
            connections.shutdown();
        }
    }

    /**
     * The system tables, then the table of each concrete entity and association of the model, named
     * by the store's mapper: the same tables in the same order for every store.
     */
    private List<Table> tables(JdbcDataStore store, MappingModel mappingModel) {
        DatabaseAnalyzer analyzer = new DatabaseAnalyzer(store, logManager);
        // System tables come first, so their create and insert commands precede those of entity
        // and association tables.
        List<Table> tables = new ArrayList<>(analyzer.systemTables());
        for (Entity entity : mappingModel.getEntities()) {
            if (entity.isConcrete()) {
                tables.add(analyzer.getRepresentationConverter().convertToTable(entity));
            }
            for (Association association : entity.getParentAssociations()) {
                // Simple associations live in the parent's table, as mappingModel names them, so
                // only concrete non-simple associations get a table of their own.
                if (association.isConcrete() && !store.getMapper().isSimpleAssociation(association.associationName())) {
                    tables.add(analyzer.getRepresentationConverter().convertToTable(association));
                }
            }
        }
        return tables;
    }

    /**
     * An insert into the main table for each row of the source table, its values as parameters.
     */
    private static void copyRows(JdbcDataStore source, DdlRenderer fromRenderer, Table from, Table to, DdlRenderer toRenderer,
            List<SQLCommand> commands) {
        List<Column> fromColumns = new ArrayList<>(from.getColumns());
        List<Column> toColumns = new ArrayList<>(to.getColumns());
        // One parameterized statement text shared by all rows; three columns give VALUES (?, ?,
        // ?).
        String insert = "INSERT INTO " + toRenderer.quote(to.getTableName()) + " (" + names(toRenderer, toColumns) + ") VALUES ("
                + String.join(", ", Collections.nCopies(toColumns.size(), "?")) + ")";
        // Source columns are selected in the source table's order and bound by position to the
        // main table's columns, so the two tables must list the same columns in the same order.
        try (Connection connection = source.getConnection();
             Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("SELECT " + names(fromRenderer, fromColumns) + " FROM " + fromRenderer.quote(from.getTableName()))) {
            while (rows.next()) {
                SqlCommandImpl command = new SqlCommandImpl(insert);
                // ResultSet columns are numbered from 1, and column i of the select becomes
                // parameter i of the insert.
                for (int i = 1; i <= toColumns.size(); i++) {
                    command.addParameter(rows.getObject(i));
                }
                commands.add(command);
            }
        } catch (SQLException e) {
            throw new ConnectionBusRuntimeException("Failed to read source table " + from.getTableName(), e);
        }
    }

    /**
     * Joins the quoted names with a comma and space, adding the separator only once the builder
     * already holds a name; columns A and B give quoted A, then quoted B.
     */
    private static String names(DdlRenderer renderer, List<Column> columns) {
        StringBuilder names = new StringBuilder();
        for (Column column : columns) {
            names.append(names.length() > 0 ? ", " : "").append(renderer.quote(column.getColumnName()));
        }
        return names.toString();
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * The command being executed; its command is null when none is.
     */
    public CurrentSQLCommand currentCommand() {
        // Reads the volatile field once, so the returned lambda reports that snapshot even after
        // execute moves on or clears the field.
        SQLCommand command = currentCommand;
        return () -> command;
    }

    /**
     * The entities, attributes, indexes, associations and (when asked) unique constraints of the
     * domain model, named by the data store's mapper. Each entity's table holds the attributes it
     * declares; System.owner and System.changedBy are columns of their entity's table.
     */
    MappingModel mappingModel(boolean includeUniqueConstraints) {
        Mapper mapper = dataStore.getMapper();
        MappingModel mappingModel = new MappingModel();
        // Sorting by name gives the same entity order on every run, whatever order the model's map
        // yields.
        List<Model.ModelEntityType> entityTypes = new ArrayList<>(CollectionConverters.asJava(model.entityTypesByName()).values());
        entityTypes.sort(Comparator.comparing(Model.ModelEntityType::name));

        Map<UUID, Entity> entities = new HashMap<>();
        for (Model.ModelEntityType type : entityTypes) {
            // Null when the type has no super type.
            UUID superGuid = model.superType(type).isDefined() ? model.superType(type).get().id() : null;
            // hasRemotePrimaryKey is true when the remote primary key list is not empty; a remote
            // entity is marked not concrete, so it gets no table of its own.
            Entity entity = new Entity(type.id(), type.name(), mapper.getTableName(type.name()), !type.remotePrimaryKey().isEmpty(),
                    superGuid, !type.isRemote(), type.isRemote());
            mappingModel.addEntity(entity);
            entities.put(type.id(), entity);

            // Attributes by name, used below to resolve each index attribute within this entity.
            Map<String, Attribute> attributes = new HashMap<>();
            List<UniqueConstraint> uniqueConstraints = new ArrayList<>();
            for (Model.ModelAttributeType attributeType : CollectionConverters.asJava(type.attributes())) {
                Attribute attribute = new Attribute(attributeType.id(), entity, attributeType.name(),
                        mapper.getOrCreateColumnName(attributeType), attributeType.dataType(), attributeType.length(),
                        attributeType.precision(), attributeType.scale(),
                        attributeType.isAutoNumber() ? "" : attributeType.defaultValue());
                if (attributeType.isAutoNumber()) {
                    attribute.setAttributeSequence(new AttributeSequence(attribute, mapper.getOrCreateSequenceName(attribute),
                            attributeType.autoNumberStartValue()));
                }
                entity.addAttribute(attribute);
                attributes.put(attributeType.name(), attribute);
                // Each unique attribute gives a one-column constraint on its entity's table, owned
                // by the entity's guid.
                if (includeUniqueConstraints && attributeType.isUnique()) {
                    uniqueConstraints.add(uniqueConstraint(mapper, entity.tableName(), entity.guid(), attribute.getColumnName()));
                }
            }
            // Set even when the list is empty, so every entity carries a constraint list.
            entity.uniqueConstraints_$eq(CollectionConverters.asScala(uniqueConstraints).toList());

            for (Model.ModelIndexType indexType : CollectionConverters.asJava(type.indexes())) {
                List<Tuple2<Model.ModelAttributeType, Object>> indexed = CollectionConverters.asJava(indexType.attributes());
                String[] unmappedNames = new String[indexed.size()];
                for (int i = 0; i < unmappedNames.length; i++) {
                    // The index name is derived from each attribute's name, an underscore and its
                    // sort direction, in index order.
                    unmappedNames[i] = indexed.get(i)._1().name() + "_" + direction(indexed.get(i)._2());
                }
                EntityIndex index = new EntityIndex(indexType.id(), entity, mapper.getOrCreateIndexName(type, unmappedNames));
                for (Tuple2<Model.ModelAttributeType, Object> attribute : indexed) {
                    index.addAttribute(new IndexAttribute(indexType.id(), attributes.get(attribute._1().name()), direction(attribute._2())));
                }
                entity.addIndex(index);
            }
        }

        // A second pass, after every entity exists, so an association can find both its parent and
        // its child by id whatever their place in the sorted order.
        for (Model.ModelEntityType type : entityTypes) {
            for (Model.ModelAssociationType associationType : CollectionConverters.asJava(model.parentAssociations(type))) {
                Entity parent = entities.get(associationType.parent().id());
                Entity child = entities.get(associationType.child().id());
                // Concrete only when both ends are local; otherwise the association gets no table.
                boolean concrete = !parent.isRemote() && !child.isRemote();
                if (mapper.isSimpleAssociation(associationType.name())) {
                    // A simple association is stored in the parent's table and gets no primary key
                    // index, index name or unique constraints.
                    parent.addParentAssociation(new Association(associationType.id(), associationType.name(), parent.tableName(),
                            parent, child, mapper.getOrCreateParentColumnName(associationType),
                            mapper.getOrCreateChildColumnName(associationType), null, null,
                            CollectionConverters.asScala(new ArrayList<UniqueConstraint>()).toList(), concrete));
                    continue;
                }
                String tableName = mapper.getTableName(associationType.name());
                String parentColumn = mapper.getOrCreateParentColumnName(associationType);
                List<UniqueConstraint> uniqueConstraints = new ArrayList<>();
                // A reference: each parent refers to one child at most.
                if (includeUniqueConstraints && associationType.associationType() == AssociationType.REFERENCE) {
                    uniqueConstraints.add(uniqueConstraint(mapper, tableName, associationType.id(), parentColumn));
                }
                // A primary key index name is only set when the mapper asks for an explicit one.
                parent.addParentAssociation(new Association(associationType.id(), associationType.name(), tableName, parent, child,
                        parentColumn, mapper.getOrCreateChildColumnName(associationType),
                        mapper.hasExplicitPrimaryKeyIndex() ? mapper.getOrCreatePkIndexName(associationType) : null,
                        mapper.getOrCreateIndexName(associationType),
                        CollectionConverters.asScala(uniqueConstraints).toList(), concrete));
            }
        }
        return mappingModel;
    }

    /**
     * The constraint name comes from the mapper, given the table name and the one-column list.
     */
    private static UniqueConstraint uniqueConstraint(Mapper mapper, String tableName, UUID owner, String columnName) {
        scala.collection.immutable.List<String> columns = CollectionConverters.asScala(List.of(columnName)).toList();
        return new UniqueConstraint(mapper.getOrCreateUniqueConstraintName(tableName, columns), columns, owner);
    }

    /**
     * Only Boolean.TRUE counts as ascending, so false or null give DESC.
     */
    private static SortDirection direction(Object ascending) {
        return Boolean.TRUE.equals(ascending) ? SortDirection.ASC : SortDirection.DESC;
    }
}
