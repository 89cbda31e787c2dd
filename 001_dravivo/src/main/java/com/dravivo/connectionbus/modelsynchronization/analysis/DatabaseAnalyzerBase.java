/*
 * Reads from the system tables the model the database was last synchronized to (entities,
 * attributes, sequences, associations, indexes and unique constraints) and builds a MappingModel
 * from it. analyzeAndFillMigrationCommands picks one of three outcomes. A database without a
 * version table gets system table creation commands, a stored version that needs pre-analysis
 * migration gets those commands, and otherwise the stored model is compared with the domain model
 * through the three abstract hooks, called in a fixed order. Subclasses record their findings in
 * tableChanges and in each TableChangeInfo's system table update list, using the shared helpers
 * for unique constraints and remote primary keys. systemTables describes the system tables as
 * Table objects, used here to create them and available to callers that copy them.
 */
package com.dravivo.connectionbus.modelsynchronization.analysis;

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.Version;
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.Association;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.Attribute;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.AttributeSequence;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.Entity;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.EntityIndex;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.IndexAttribute;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingConstants;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingModel;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingUpdater;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.UniqueConstraint;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.ColumnChangeInfo;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.DatabaseChangeInfo;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.DatabaseSyncVersionInfo;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.TableChangeInfo;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.PrimaryKey;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Table;
import com.dravivo.connectionbus.modelsynchronization.migration.PreanalysisPhaseMigrationHelper;
import com.dravivo.connectionbus.modelsynchronization.migration.SystemPropertiesTableCreation;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DdlRenderer;
import com.dravivo.datastorage.model.MemberDataType;
import com.dravivo.logging.ILogManager;
import com.dravivo.logging.ILogNode;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

import scala.Option;
import scala.collection.immutable.Seq;
import scala.jdk.javaapi.CollectionConverters;

/**
 * Reads the database's mapping model from the system tables and compares it with the mapping model
 * of the domain model; the subclass collects the changes. An empty database first gets its system
 * tables, as migration commands.
 */
public abstract class DatabaseAnalyzerBase {

    /**
     * Each query here opens its own connection from this store.
     */
    private final JdbcDataStore store;
    private final ILogNode logger;
    private final RepresentationConverter representationConverter;
    private final MappingConstants mc;
    /**
     * Filled by the subclass hooks during one analysis; insertion order is kept, so the returned
     * changes follow the order in which they were recorded.
     */
    private final Map<UUID, TableChangeInfo> tableChanges = new LinkedHashMap<>();
    /**
     * Set only when the comparison step starts; the remote primary key helpers rely on it, so they
     * work only while the hooks run.
     */
    private MappingUpdater mappingUpdater;

    protected DatabaseAnalyzerBase(JdbcDataStore store, ILogManager logManager, RepresentationConverter representationConverter) {
        this.store = store;
        this.logger = logManager.getLogNode("ConnectionBus");
        this.representationConverter = representationConverter;
        // Names of the system tables and their columns, as this store's mapper gives them.
        this.mc = new MappingConstants(store.getMapper());
    }

    /**
     * First of the three hooks, called with the database model as fromModel and the domain model
     * as toModel.
     */
    public abstract void setSequenceCurrentDbValueInformation(MappingModel fromModel, MappingModel toModel);

    public abstract void collectDatabaseRemovals(MappingModel databaseModel, MappingModel mappingModel, MappingUpdater mappingUpdater);

    public abstract void collectDatabaseUpdates(MappingModel databaseModel, MappingModel mappingModel, MappingUpdater mappingUpdater, Mapper mapper);

    /**
     * Adds migration commands (the system tables of an empty database, pre-analysis migrations) to
     * commands and then returns no changes; otherwise it returns the changes of the domain model.
     */
    public DatabaseChangeInfo analyzeAndFillMigrationCommands(List<SQLCommand> commands, Supplier<MappingModel> getMappingModel,
                                                              boolean versionDigestEnabled) {
        // The version table stands for all system tables; without it the database counts as empty.
        if (!hasSystemTables()) {
            logger.info("Creating the system tables of an empty database.");
            // Commands are only added to the caller's list, never run here.
            commands.addAll(systemTableCommands());
            // No table changes, no version and an empty database model, so this call yields only
            // the creation commands.
            return new DatabaseChangeInfo(seq(new ArrayList<>()), Option.empty(), new MappingModel());
        }
        // Empty when the version table holds no row.
        Option<DatabaseSyncVersionInfo> versionInfo = readVersion();
        if (versionInfo.isDefined()) {
            // The stored version decides which pre-analysis migration commands apply.
            List<SQLCommand> migration = CollectionConverters.asJava(PreanalysisPhaseMigrationHelper.commands(store, versionInfo.get()));
            if (!migration.isEmpty()) {
                commands.addAll(migration);
                // With migration pending, the comparison is skipped in this call; the version info
                // is still passed on.
                return new DatabaseChangeInfo(seq(new ArrayList<>()), versionInfo, new MappingModel());
            }
        }

        MappingModel databaseModel = readDatabaseModel();
        // Updated before getMappingModel is called, so the domain model built next sees the name
        // mappings taken from the database model.
        getMapper().updateNameMappings(databaseModel);
        MappingModel mappingModel = getMappingModel.get();

        mappingUpdater = new MappingUpdater(store);
        // Sequence values first, then removals, then updates; each hook may rely on the ones
        // before it.
        setSequenceCurrentDbValueInformation(databaseModel, mappingModel);
        collectDatabaseRemovals(databaseModel, mappingModel, mappingUpdater);
        collectDatabaseUpdates(databaseModel, mappingModel, mappingUpdater, getMapper());

        return new DatabaseChangeInfo(seq(new ArrayList<>(tableChanges.values())), versionInfo, databaseModel);
    }

    /**
     * Converts a Java list into an immutable Scala list, as the mapping types expect.
     */
    private static <T> Seq<T> seq(List<T> list) {
        return CollectionConverters.asScala(list).toList();
    }

    public Map<UUID, TableChangeInfo> tableChanges() {
        return tableChanges;
    }

    public RepresentationConverter getRepresentationConverter() {
        return representationConverter;
    }

    public Mapper getMapper() {
        return store.getMapper();
    }

    public ColumnChangeInfo getOrCreateColumnChangeInfo(TableChangeInfo tableChangeInfo, Option<Attribute> dbAttribute,
                                                        Option<Attribute> modelAttribute) {
        // Works on column names, so an empty Option on either side becomes a null column below.
        return getOrCreateColumnChangeInfoByName(tableChangeInfo, dbAttribute.map(Attribute::getColumnName),
            modelAttribute.map(Attribute::getColumnName));
    }

    public ColumnChangeInfo getOrCreateColumnChangeInfoByName(TableChangeInfo tableChangeInfo, Option<String> dbColumnName,
                                                              Option<String> modelColumnName) {
        // A missing name gives a null column, so a column that exists only in the model or only in
        // the database still gets a change info.
        Column dbColumn = dbColumnName.isDefined() ? tableChangeInfo.getDbTable().getColumn(dbColumnName.get()) : null;
        Column modelColumn = modelColumnName.isDefined() ? tableChangeInfo.getModelTable().getColumn(modelColumnName.get()) : null;
        return tableChangeInfo.getOrCreateColumnChangeInfo(dbColumn, modelColumn);
    }

    public boolean columnNameOccursInTable(String columnName, Table table) {
        // False for a null table as well as for a missing column.
        return table != null && table.getColumn(columnName) != null;
    }

    /**
     * Database constraints the model no longer has, by name and columns.
     */
    public void collectUniqueConstraintRemovals(Seq<UniqueConstraint> modelConstraints, Seq<UniqueConstraint> dbConstraints,
                                                TableChangeInfo tableChangeInfo, MappingUpdater mappingUpdater) {
        for (UniqueConstraint constraint : CollectionConverters.asJava(dbConstraints)) {
            // Relies on contains: a constraint whose name or columns changed is removed here and,
            // in collectUniqueConstraintCreates, created again in its new form.
            if (!modelConstraints.contains(constraint)) {
                // The table-level removal uses the database table's constraint of that name; the
                // system table rows are updated through mappingUpdater.
                tableChangeInfo.addUniqueConstraintToRemove(tableChangeInfo.getDbTable().getUniqueConstraint(constraint.name()));
                mappingUpdater.addDropUniqueConstraintCommands(tableChangeInfo.getSystemTableUpdates(), constraint);
            }
        }
    }

    public void collectUniqueConstraintCreates(Seq<UniqueConstraint> modelConstraints, Seq<UniqueConstraint> dbConstraints,
                                               TableChangeInfo tableChangeInfo, MappingUpdater mappingUpdater) {
        for (UniqueConstraint constraint : CollectionConverters.asJava(modelConstraints)) {
            if (!dbConstraints.contains(constraint)) {
                // The model table's constraint of that name is created, and the system table rows
                // follow.
                tableChangeInfo.addUniqueConstraintToCreate(tableChangeInfo.getModelTable().getUniqueConstraint(constraint.name()));
                mappingUpdater.addCreateUniqueConstraintCommands(tableChangeInfo.getSystemTableUpdates(), constraint);
            }
        }
    }

    public void recreateAllAssociationUniqueConstraints(Seq<UniqueConstraint> modelConstraints, Seq<UniqueConstraint> dbConstraints,
                                                        TableChangeInfo tableChangeInfo, MappingUpdater mappingUpdater) {
        // Comparing against empty lists drops every database constraint and creates every model
        // constraint, including unchanged ones.
        collectUniqueConstraintRemovals(CollectionConverters.asScala(new ArrayList<UniqueConstraint>()).toList(), dbConstraints,
            tableChangeInfo, mappingUpdater);
        collectUniqueConstraintCreates(modelConstraints, CollectionConverters.asScala(new ArrayList<UniqueConstraint>()).toList(),
            tableChangeInfo, mappingUpdater);
    }

    public void collectRemotePrimaryKeyRemovals(Entity modelEntity, Entity dbEntity) {
        if (dbEntity.hasRemotePrimaryKey() && !modelEntity.hasRemotePrimaryKey()) {
            // tableChanges must already hold an entry for the database entity's guid, added by the
            // subclass beforehand.
            mappingUpdater.addDropRemotePrimaryKeyAttributesCommand(tableChanges.get(dbEntity.guid()).getSystemTableUpdates(), dbEntity);
        }
    }

    public void collectRemotePrimaryKeyUpdates(Entity modelEntity, Entity dbEntity, TableChangeInfo tableChangeInfo) {
        // Any difference, whether the key is gained or lost, rewrites the entity's system table
        // row.
        if (dbEntity.hasRemotePrimaryKey() != modelEntity.hasRemotePrimaryKey()) {
            mappingUpdater.addUpdateEntityCommands(tableChangeInfo.getSystemTableUpdates(), modelEntity);
        }
    }

    /**
     * An entity that loses its own table, as when it becomes remote.
     */
    public boolean shouldRemoveRemoteEntityTable(Entity mappingEntity, Entity dbEntity) {
        // True only for a database entity that had a table and whose model entity no longer has
        // one.
        return dbEntity.isConcrete() && !mappingEntity.isConcrete();
    }

    /**
     * True when a concrete database association becomes non-concrete in the model, such as when
     * one of its ends becomes remote.
     */
    public boolean shouldRemoveAssociationTable(Association modelAssociation, Association dbAssociation) {
        return dbAssociation.isConcrete() && !modelAssociation.isConcrete();
    }

    /**
     * Whether the database holds the system tables, as one synchronized before does.
     */
    public boolean hasSystemTables() {
        return tableExists(mc.getVersion());
    }

    private boolean tableExists(String tableName) {
        // The table name is passed as a metadata name pattern, and any matching row counts as the
        // table existing.
        try (Connection connection = store.getConnection();
             ResultSet tables = connection.getMetaData().getTables(null, null, tableName, null)) {
            return tables.next();
        } catch (SQLException e) {
            throw new ConnectionBusRuntimeException("Failed to look up table " + tableName, e);
        }
    }

    /**
     * Unlike Function, it can throw SQLException, which select wraps.
     */
    private interface RowReader {
        void read(ResultSet row) throws SQLException;
    }

    /**
     * Builds SELECT "a", "b" FROM "t" and hands each row to reader; the column order given here
     * fixes the index each reader uses.
     */
    private void select(String table, RowReader reader, String... columns) {
        StringBuilder query = new StringBuilder("SELECT ");
        for (int i = 0; i < columns.length; i++) {
            query.append(i > 0 ? ", " : "").append(quote(columns[i]));
        }
        query.append(" FROM ").append(quote(table));
        try (Connection connection = store.getConnection();
             Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery(query.toString())) {
            while (rows.next()) {
                reader.read(rows);
            }
        } catch (SQLException e) {
            throw new ConnectionBusRuntimeException("Failed to read system table " + table, e);
        }
    }

    /**
     * Double quotes keep the exact case of the system table and column names.
     */
    private static String quote(String name) {
        return '"' + name + '"';
    }

    private Option<DatabaseSyncVersionInfo> readVersion() {
        List<DatabaseSyncVersionInfo> versions = new ArrayList<>();
        // Indexes 1 to 3 follow the three column names passed below: version number, last sync
        // date, pre-analysis migration version.
        select(mc.getVersion(), row -> versions.add(new DatabaseSyncVersionInfo(Version.parse(row.getString(1)),
            row.getTimestamp(2), Version.parse(row.getString(3)))),
            mc.getVersionVersionnumber(), mc.getVersionLastsyncdate(), mc.getVersionPreAnalysisMigrationVersionNumber());
        // Only the first row is used.
        return versions.isEmpty() ? Option.empty() : Option.apply(versions.get(0));
    }

    /**
     * Null stays null, as for an entity without a super entity.
     */
    private static UUID uuid(String value) {
        return value == null ? null : UUID.fromString(value);
    }

    /**
     * The model the database was last synchronized with, as the system tables hold it.
     */
    public MappingModel readDatabaseModel() {
        MappingModel model = new MappingModel();
        // The constructor takes guid, name, table name, hasRemotePrimaryKey, super id, isConcrete
        // and isRemote, so column 7 is passed before columns 4, 5 and 6.
        select(mc.getEntity(), row -> model.addEntity(new Entity(uuid(row.getString(1)), row.getString(2), row.getString(3),
                row.getBoolean(7), uuid(row.getString(4)), row.getBoolean(5), row.getBoolean(6))),
            mc.getEntityId(), mc.getEntityEntityName(), mc.getEntityTableName(), mc.getEntitySuperentityId(),
            mc.getEntityIsConcrete(), mc.getEntityIsRemote(), mc.getEntityHasRemotePrimaryKey());

        Map<UUID, Attribute> attributes = new HashMap<>();
        MappingConstants.AttributeColumns ac = mc.attribute().columns();
        select(mc.attribute().tableName(), row -> {
            // Entities are read first, so every attribute row finds its entity; the later tables
            // depend on the maps filled before them in the same way.
            Entity entity = model.getEntity(uuid(row.getString(2)));
            Attribute attribute = new Attribute(uuid(row.getString(1)), entity, row.getString(3), row.getString(4),
                MemberDataType.of(row.getString(5)), row.getInt(6), row.getInt(7), row.getInt(8), row.getString(9));
            entity.addAttribute(attribute);
            attributes.put(attribute.getGuid(), attribute);
        }, ac.id(), ac.entityId(), ac.attributeName(), ac.columnName(), ac.type(), ac.length(), ac.precision(), ac.scale(),
            ac.defaultValue());

        select(mc.getSequence(), row -> {
            Attribute attribute = attributes.get(uuid(row.getString(1)));
            // Sequence rows attach to attributes by attribute id.
            attribute.setAttributeSequence(new AttributeSequence(attribute, row.getString(2), row.getLong(3), row.getLong(4)));
        }, mc.getSequenceAttributeId(), mc.getSequenceName(), mc.getSequenceStartValue(), mc.getSequenceCurrentValue());

        // Constraints are read before associations because each association's constructor takes
        // its own constraint list.
        Map<UUID, List<UniqueConstraint>> constraints = readUniqueConstraints();
        Map<UUID, Association> associations = new HashMap<>();
        select(mc.getAssociation(), row -> {
            UUID guid = uuid(row.getString(1));
            Entity parent = model.getEntity(uuid(row.getString(4)));
            Entity child = model.getEntity(uuid(row.getString(5)));
            Association association = new Association(guid, row.getString(2), row.getString(3), parent, child,
                row.getString(6), row.getString(7), row.getString(8), row.getString(9),
                seq(constraints.getOrDefault(guid, new ArrayList<>())), !parent.isRemote() && !child.isRemote());
            parent.addParentAssociation(association);
            associations.put(guid, association);
        }, mc.getAssociationId(), mc.getAssociationAssociationName(), mc.getAssociationTableName(), mc.getAssociationParentEntityId(),
            mc.getAssociationChildEntityId(), mc.getAssociationParentColumnName(), mc.getAssociationChildColumnName(),
            mc.getAssociationPkIndexName(), mc.getAssociationIndexName());

        Map<UUID, EntityIndex> indices = new HashMap<>();
        select(mc.getIndex(), row -> {
            Entity entity = model.getEntity(uuid(row.getString(2)));
            EntityIndex index = new EntityIndex(uuid(row.getString(1)), entity, row.getString(3));
            indices.put(index.getGuid(), index);
        }, mc.getIndexId(), mc.getIndexTableId(), mc.getIndexIndexName());
        Map<UUID, Map<Integer, IndexAttribute>> indexAttributes = new HashMap<>();
        select(mc.getIndexColumn(), row -> {
            UUID indexGuid = uuid(row.getString(1));
            UUID columnGuid = uuid(row.getString(2));
            // A stored true sort order means DESC, and false means ASC.
            SortDirection direction = row.getBoolean(3) ? SortDirection.DESC : SortDirection.ASC;
            // A column id that is not an attribute refers to an association.
            IndexAttribute attribute = attributes.containsKey(columnGuid)
                ? new IndexAttribute(indexGuid, attributes.get(columnGuid), direction)
                : new IndexAttribute(indexGuid, associations.get(columnGuid), direction);
            // Keyed by ordinal in a TreeMap, so attributes are added in ordinal order; ordinals
            // read as 2, 0, 1 are added as 0, 1, 2.
            indexAttributes.computeIfAbsent(indexGuid, guid -> new java.util.TreeMap<>()).put(row.getInt(4), attribute);
        }, mc.getIndexColumnIndexId(), mc.getIndexColumnColumnId(), mc.getIndexColumnSortOrder(), mc.getIndexColumnOrdinal());
        // Indexes join their entity only after all index columns are collected; an index without
        // columns gets an empty attribute set.
        for (EntityIndex index : indices.values()) {
            indexAttributes.getOrDefault(index.getGuid(), new HashMap<>()).values().forEach(index::addAttribute);
            index.getEntity().addIndex(index);
        }

        for (Entity entity : model.getEntities()) {
            // Every entity gets a list, empty when it owns no constraints.
            entity.uniqueConstraints_$eq(seq(constraints.getOrDefault(entity.guid(), new ArrayList<>())));
        }
        return model;
    }

    private Map<UUID, List<UniqueConstraint>> readUniqueConstraints() {
        // One row per constraint column; grouping by owner and then by name, both in
        // LinkedHashMaps, keeps row order. Rows (UC1, T, A) and (UC1, T, B) give constraint UC1
        // owned by T with columns A, B.
        Map<UUID, Map<String, List<String>>> columnsByName = new LinkedHashMap<>();
        MappingConstants.UniqueConstraintColumns uc = mc.uniqueConstraint().columns();
        select(mc.uniqueConstraint().name(), row -> columnsByName
                .computeIfAbsent(uuid(row.getString(2)), guid -> new LinkedHashMap<>())
                .computeIfAbsent(row.getString(1), name -> new ArrayList<>()).add(row.getString(3)),
            uc.name(), uc.tableId(), uc.columnName());
        Map<UUID, List<UniqueConstraint>> constraints = new HashMap<>();
        columnsByName.forEach((owner, byName) -> byName.forEach((name, columns) -> constraints
            .computeIfAbsent(owner, guid -> new ArrayList<>())
            .add(new UniqueConstraint(name, CollectionConverters.asScala(columns).toList(), owner))));
        return constraints;
    }

    private List<SQLCommand> systemTableCommands() {
        // Commands follow the order of systemTables.
        DdlRenderer ddlRenderer = DdlRenderer.getInstance(store);
        List<SQLCommand> commands = new ArrayList<>();
        for (Table table : systemTables()) {
            ddlRenderer.renderCreateTable(commands, table);
        }
        return commands;
    }

    /**
     * The mapping system tables, the system properties table and the configurator's system tables.
     */
    public List<Table> systemTables() {
        List<Table> tables = new ArrayList<>();
        MappingConstants.AttributeColumns ac = mc.attribute().columns();
        MappingConstants.UniqueConstraintColumns uc = mc.uniqueConstraint().columns();
        tables.add(table(mc.getEntity(), 1, id(mc.getEntityId()), text(mc.getEntityEntityName()), text(mc.getEntityTableName()),
            id(mc.getEntitySuperentityId()), bool(mc.getEntityIsConcrete()), bool(mc.getEntityIsRemote()),
            bool(mc.getEntityHasRemotePrimaryKey())));
        tables.add(table(mc.getEntityIdentifier(), 1, id(mc.getEntityIdentifierId()), number(mc.getEntityIdentifierShortId(), Types.INTEGER),
            number(mc.getEntityIdentifierNextId(), Types.BIGINT)));
        tables.add(table(mc.attribute().tableName(), 1, id(ac.id()), id(ac.entityId()), text(ac.attributeName()), text(ac.columnName()),
            text(ac.type()), number(ac.length(), Types.INTEGER), number(ac.precision(), Types.INTEGER),
            number(ac.scale(), Types.INTEGER), text(ac.defaultValue()), bool(ac.isAutoNumber())));
        tables.add(table(mc.getAssociation(), 1, id(mc.getAssociationId()), text(mc.getAssociationAssociationName()),
            text(mc.getAssociationTableName()), id(mc.getAssociationParentEntityId()), id(mc.getAssociationChildEntityId()),
            text(mc.getAssociationParentColumnName()), text(mc.getAssociationChildColumnName()),
            text(mc.getAssociationPkIndexName()), text(mc.getAssociationIndexName())));
        tables.add(table(mc.getSequence(), 1, id(mc.getSequenceAttributeId()), text(mc.getSequenceName()),
            number(mc.getSequenceStartValue(), Types.BIGINT), number(mc.getSequenceCurrentValue(), Types.BIGINT)));
        tables.add(table(mc.getIndex(), 1, id(mc.getIndexId()), id(mc.getIndexTableId()), text(mc.getIndexIndexName())));
        tables.add(table(mc.getIndexColumn(), 0, id(mc.getIndexColumnIndexId()), id(mc.getIndexColumnColumnId()),
            bool(mc.getIndexColumnSortOrder()), number(mc.getIndexColumnOrdinal(), Types.INTEGER)));
        tables.add(table(mc.uniqueConstraint().name(), 0, text(uc.name()), id(uc.tableId()), text(uc.columnName())));
        tables.add(table(mc.getRemotePrimaryKey(), 0, id(mc.getRemotePrimaryKeyEntityId()), id(mc.getRemotePrimaryKeyAttributeId())));
        // The version table also receives the configurator's extra columns, each built against
        // this table.
        Table version = table(mc.getVersion(), 0, text(mc.getVersionVersionnumber()), number(mc.getVersionLastsyncdate(), Types.TIMESTAMP),
            text(mc.getVersionPreAnalysisMigrationVersionNumber()));
        for (Function<Table, Column> column : store.getConfigurator().getSystemVersionTableColumns()) {
            version.addColumn(column.apply(version));
        }
        tables.add(version);
        // The system properties table, described by its own creation helper.
        tables.add(new SystemPropertiesTableCreation(mc, DdlRenderer.getInstance(store)).table());
        // The configurator's own system tables come last.
        tables.addAll(store.getConfigurator().getSystemTables());
        return tables;
    }

    private interface ColumnFactory extends Function<Table, Column> { }

    private static ColumnFactory id(String name) {
        // 36 characters fit the standard string form of a UUID.
        return table -> new Column(table, name, Types.NVARCHAR, 36, 0, 0, null, false, false);
    }

    private static ColumnFactory text(String name) {
        // Every text column of the system tables holds up to 400 characters.
        return table -> new Column(table, name, Types.NVARCHAR, 400, 0, 0, null, false, false);
    }

    private static ColumnFactory bool(String name) {
        return table -> new Column(table, name, Types.BOOLEAN, 0, 0, 0, null, false, false);
    }

    private static ColumnFactory number(String name, int type) {
        return table -> new Column(table, name, type, 0, 0, 0, null, false, false);
    }

    /**
     * With a key column count of 1 the first column is the primary key.
     */
    private static Table table(String name, int keyColumns, ColumnFactory... columns) {
        Table table = new Table(name);
        for (ColumnFactory column : columns) {
            table.addColumn(column.apply(table));
        }
        if (keyColumns == 1) {
            PrimaryKey primaryKey = new PrimaryKey();
            Column key = table.getColumns().iterator().next().setRequired(true);
            primaryKey.addColumn(key);
            table.setPrimaryKey(primaryKey);
        }
        return table;
    }
}
