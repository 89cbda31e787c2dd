package com.dravivo.connectionbus.modelsynchronization;

import com.dravivo.basis.connectionbus.modelsynchronization.CurrentSQLCommand;
import com.dravivo.basis.connectionbus.modelsynchronization.DatabaseSynchronizationInformation;
import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.configuration.DataStorageConfiguration;
import com.dravivo.connectionbus.connections.jdbc.DatabaseConfiguration;
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore;
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStoreConfigurator;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.modelsynchronization.ModelSynchronizationUpdater.UniquenessSyncMode;
import com.dravivo.connectionbus.modelsynchronization.analysis.SortDirection;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.Association;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.Attribute;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.AttributeSequence;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.Entity;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.EntityIndex;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.IndexAttribute;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingModel;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.UniqueConstraint;
import com.dravivo.datastorage.model.Model;
import com.dravivo.logging.ILogManager;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation.AssociationType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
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
 */
public class SynchronizationManager {

    private final JdbcDataStore dataStore;
    private final Model model;
    private final ILogManager logManager;
    private final ILogNode logger;
    private final DatabaseConfiguration sourceDatabaseConfiguration;
    private final DataStorageConfiguration dataStorageConfiguration;
    private final Function<DatabaseConfiguration, JdbcDataStoreConfigurator> configuratorLoader;
    private final ScheduledThreadPoolExecutor scheduledPool;

    private volatile boolean ready;
    private volatile SQLCommand currentCommand;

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
        ModelSynchronizationInformation information = new ModelSynchronizationUpdater(dataStore, logManager, model,
                UniquenessSyncMode.ENFORCE_UNIQUENESS).analyzeAndRender(this::mappingModel, false);
        ready = information.isReady() && information.getDDLCommands().isEmpty();
        return information;
    }

    /**
     * Runs the commands in order, each with its parameters bound by position; a failing command
     * rolls all of them back.
     */
    public void execute(DatabaseSynchronizationInformation information) {
        try (Connection connection = dataStore.getConnection()) {
            connection.setAutoCommit(false);
            try {
                for (SQLCommand command : information.getDDLCommands()) {
                    currentCommand = command;
                    logger.debug("Executing: " + command.getValue());
                    try (PreparedStatement statement = connection.prepareStatement(command.getValue())) {
                        List<Object> parameters = CollectionConverters.asJava(command.getParameters());
                        for (int i = 0; i < parameters.size(); i++) {
                            statement.setObject(i + 1, parameters.get(i));
                        }
                        statement.execute();
                    }
                }
                connection.commit();
            } catch (SQLException e) {
                connection.rollback();
                throw new ConnectionBusRuntimeException("Executing database synchronization command failed: "
                        + (currentCommand == null ? "" : currentCommand.getValue()), e);
            } finally {
                currentCommand = null;
                connection.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new ConnectionBusRuntimeException("Database synchronization failed", e);
        }
        ready = ((ModelSynchronizationInformation) information).isReady();
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * The command being executed; its command is null when none is.
     */
    public CurrentSQLCommand currentCommand() {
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
        List<Model.ModelEntityType> entityTypes = new ArrayList<>(CollectionConverters.asJava(model.entityTypesByName()).values());
        entityTypes.sort(Comparator.comparing(Model.ModelEntityType::name));

        Map<UUID, Entity> entities = new HashMap<>();
        for (Model.ModelEntityType type : entityTypes) {
            UUID superGuid = model.superType(type).isDefined() ? model.superType(type).get().id() : null;
            Entity entity = new Entity(type.id(), type.name(), mapper.getTableName(type.name()), !type.remotePrimaryKey().isEmpty(),
                    superGuid, !type.isRemote(), type.isRemote());
            mappingModel.addEntity(entity);
            entities.put(type.id(), entity);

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
                if (includeUniqueConstraints && attributeType.isUnique()) {
                    uniqueConstraints.add(uniqueConstraint(mapper, entity.tableName(), entity.guid(), attribute.getColumnName()));
                }
            }
            entity.uniqueConstraints_$eq(CollectionConverters.asScala(uniqueConstraints).toList());

            for (Model.ModelIndexType indexType : CollectionConverters.asJava(type.indexes())) {
                List<Tuple2<Model.ModelAttributeType, Object>> indexed = CollectionConverters.asJava(indexType.attributes());
                String[] unmappedNames = new String[indexed.size()];
                for (int i = 0; i < unmappedNames.length; i++) {
                    unmappedNames[i] = indexed.get(i)._1().name() + "_" + direction(indexed.get(i)._2());
                }
                EntityIndex index = new EntityIndex(indexType.id(), entity, mapper.getOrCreateIndexName(type, unmappedNames));
                for (Tuple2<Model.ModelAttributeType, Object> attribute : indexed) {
                    index.addAttribute(new IndexAttribute(indexType.id(), attributes.get(attribute._1().name()), direction(attribute._2())));
                }
                entity.addIndex(index);
            }
        }

        for (Model.ModelEntityType type : entityTypes) {
            for (Model.ModelAssociationType associationType : CollectionConverters.asJava(model.parentAssociations(type))) {
                Entity parent = entities.get(associationType.parent().id());
                Entity child = entities.get(associationType.child().id());
                boolean concrete = !parent.isRemote() && !child.isRemote();
                if (mapper.isSimpleAssociation(associationType.name())) {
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
                parent.addParentAssociation(new Association(associationType.id(), associationType.name(), tableName, parent, child,
                        parentColumn, mapper.getOrCreateChildColumnName(associationType),
                        mapper.hasExplicitPrimaryKeyIndex() ? mapper.getOrCreatePkIndexName(associationType) : null,
                        mapper.getOrCreateIndexName(associationType),
                        CollectionConverters.asScala(uniqueConstraints).toList(), concrete));
            }
        }
        return mappingModel;
    }

    private static UniqueConstraint uniqueConstraint(Mapper mapper, String tableName, UUID owner, String columnName) {
        scala.collection.immutable.List<String> columns = CollectionConverters.asScala(List.of(columnName)).toList();
        return new UniqueConstraint(mapper.getOrCreateUniqueConstraintName(tableName, columns), columns, owner);
    }

    private static SortDirection direction(Object ascending) {
        return Boolean.TRUE.equals(ascending) ? SortDirection.ASC : SortDirection.DESC;
    }
}
