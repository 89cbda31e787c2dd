/*
 * Compares the schema as currently stored (the database mapping model) with the target mapping
 * model and records what must change, table by table. Two passes do the work:
 * collectDatabaseRemovals walks database entities to find what disappeared, and
 * collectDatabaseUpdates walks mapping entities to find what is new or altered. Both passes fill
 * TableChangeInfo and ColumnChangeInfo objects and queue system-table commands on a
 * MappingUpdater. Because change infos and converted tables are cached by guid, both passes add to
 * the same objects. When an attribute becomes an auto-number, live COUNT or MAX queries over JDBC
 * set the new sequence's current value.
 */
package com.dravivo.connectionbus.modelsynchronization.analysis;

import com.dravivo.basis.connectionbus.requests.AggregateFunction;
import com.dravivo.connectionbus.ConnectionBusConstants;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore;
import com.dravivo.connectionbus.connections.jdbc.rendering.QueryStringBuilder;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.Association;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.Attribute;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.AttributeSequence;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.Entity;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.EntityIndex;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.IndexAttribute;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingModel;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingUpdater;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.ColumnChangeInfo;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.InheritanceAssociationInfo;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.InheritanceInfo;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.TableChangeInfo;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Index;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Sequence;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Table;
import com.dravivo.connectionbus.retrieve.query.oql.AggregateExpr;
import com.dravivo.connectionbus.retrieve.query.oql.FromClause;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.datastorage.model.MemberDataType;
import com.dravivo.logging.ILogManager;
import com.dravivo.shared.util.StringUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import scala.Option;

/**
 * Builds on DatabaseAnalyzerBase, which supplies tableChanges(), the representation converter, the
 * mapper and the column change-info helpers used here. Instances hold per-run caches, so one
 * analyzer collects one comparison.
 */
public class DatabaseAnalyzer extends DatabaseAnalyzerBase {

    /**
     * Kept for its mapper, its query renderer and its JDBC connections, all used when a sequence
     * value is derived from table contents.
     */
    private final JdbcDataStore datastore;
    /**
     * Caches tables converted from the database model, keyed by entity guid, association guid, or
     * the parent entity guid when getTable is asked for the parent side. A key's first converted
     * table is reused for the rest of the run.
     */
    private final Map<UUID, Table> databaseTableMap = new HashMap<>();
    /**
     * The model-side counterpart of databaseTableMap. It is kept apart because one guid maps to a
     * different table shape in the database model and in the target model.
     */
    private final Map<UUID, Table> modelTableMap = new HashMap<>();

    /**
     * The base class gets a RepresentationConverterImpl built on the datastore's own mapper, so
     * converted tables and columns use the same naming as the datastore.
     */
    public DatabaseAnalyzer(JdbcDataStore datastore, ILogManager logManager) {
        super(datastore, logManager, new RepresentationConverterImpl(datastore.getMapper()));
        this.datastore = datastore;
    }

    /**
     * For each auto-number attribute in fromModel whose entity and attribute guids also exist in
     * toModel, copies the sequence's current database value across. Attributes that are missing,
     * or are no longer auto-number on the target side, are skipped.
     */
    @Override
    public void setSequenceCurrentDbValueInformation(MappingModel fromModel, MappingModel toModel) {
        for (Entity fromEntity : fromModel.getEntities()) {
            for (Attribute attribute : fromEntity.getAttributes()) {
                if (attribute.isAutoNumber()) {
                    Entity toEntity = toModel.getEntity(fromEntity.guid());
                    if (toEntity != null) {
                        Attribute toAttribute = toEntity.getAttribute(attribute.getGuid());
                        // The target attribute must be auto-number too, because only then does it
                        // carry a sequence to receive the value.
                        if (toAttribute != null && toAttribute.isAutoNumber()) {
                            toAttribute.getAttributeSequence().setCurrentDbValue(
                                attribute.getAttributeSequence().getCurrentDbValue());
                        }

                    }
                }
            }
        }
    }

    /**
     * Walks every entity of the database model and looks for its counterpart in the mapping model
     * by guid, so a rename is never read as a removal. Missing entities get table, association and
     * system-table drops. For entities that still exist, the attributes, associations, indexes,
     * remote primary keys and unique constraints that are gone from the model are marked for
     * removal.
     */
    @Override
    public void collectDatabaseRemovals(MappingModel databaseModel, MappingModel mappingModel, MappingUpdater mappingUpdater) {
        for (Entity databaseEntity : databaseModel.getEntities()) {
            Entity modelEntity = mappingModel.getEntity(databaseEntity.guid());

            // This runs before the null check, so a removed entity also gets a change info. In
            // that case its model table is null.
            TableChangeInfo tableChangeInfo = getOrCreateTableChangeInfo(databaseEntity, modelEntity);

            if (modelEntity == null) {
                //Only concrete entities with a super entity need their super rows removed
                if (databaseEntity.superEntityGuid() != null && databaseEntity.isConcrete()) {
                    // The inheritance structure is read from the database model, because the
                    // entity no longer exists in the mapping model.
                    tableChangeInfo.setDbInheritanceInfo(
                        getInheritanceStructure(databaseModel, tableChangeInfo.getDbTable(), databaseEntity, TableType.DATABASE));
                    //Remove the entity's rows from the super tables
                    tableChangeInfo.setRemoveSuperRows(true);
                }
                // Only a concrete entity has its table dropped. A non-concrete one only gets its
                // system-table drop commands.
                tableChangeInfo.setDropTable(databaseEntity.isConcrete());
                //Remove entity
                mappingUpdater
                    .addDropEntityCommands(tableChangeInfo.getSystemTableUpdates(), databaseEntity);
                // Remove associations
                for (Association entityAssociation : databaseEntity.getParentAssociations()) {
                    // Drop commands for owner and changedBy associations go to the entity's own
                    // system-table updates, and no association table is touched.
                    if ("System.owner".equals(entityAssociation.associationName())
                        || "System.changedBy"
                        .equals(entityAssociation.associationName())) {
                        mappingUpdater
                            .addDropAssociationCommands(tableChangeInfo.getSystemTableUpdates(),
                                entityAssociation);
                    } else {
                        // No model association is passed, so the change info has only a database
                        // table. isParent=false means the association's own table, keyed by the
                        // association guid.
                        TableChangeInfo associationTableChangeInfo = getOrCreateTableChangeInfo(
                            entityAssociation, null, false);
                        associationTableChangeInfo.setDropTable(entityAssociation.isConcrete());
                        mappingUpdater.addDropAssociationCommands(
                            associationTableChangeInfo.getSystemTableUpdates(),
                            entityAssociation);
                    }

                }
            } else {

                // Remove attributes
                for (Attribute attribute : databaseEntity.getAttributes()) {
                    // Attributes are matched by guid, so a renamed attribute is not dropped here.
                    // It is handled as a rename in the update pass.
                    Attribute modelAttribute = modelEntity.getAttribute(attribute.getGuid());
                    if (modelAttribute == null) {
                        // The model side is empty, so the column change describes only the
                        // existing database column.
                        ColumnChangeInfo columnChangeInfo = getOrCreateColumnChangeInfo(tableChangeInfo,
                            Option.apply(attribute), Option.empty());
                        columnChangeInfo.setDropColumn(true);
                        mappingUpdater
                            .addDropAttributeCommands(tableChangeInfo.getSystemTableUpdates(),
                                attribute);
                    }
                }

                // Remove associations
                for (Association entityAssociation : databaseEntity.getParentAssociations()) {
                    Association modelAssociation = modelEntity
                        .getParentAssociation(entityAssociation.guid());
                    // An association counts as removed when it is gone from the model, or when its
                    // child entity guid changed. In the second case the update pass recreates it.
                    if (modelAssociation == null || !modelAssociation.childEntity().guid()
                        .equals(entityAssociation.childEntity().guid())) {
                        // Remove associations where : association is removed OR association is moved to a another 'to' entity

                        // `System.owner` and `System.changedBy` are columns in the entity table
                        if ("System.owner".equals(entityAssociation.associationName())
                            || "System.changedBy"
                            .equals(entityAssociation.associationName())) {
                            // Looked up by column name, because these association columns are not
                            // attributes of the entity.
                            ColumnChangeInfo columnChangeInfo = getOrCreateColumnChangeInfoByName(tableChangeInfo,
                                Option.apply(entityAssociation.childColumnName()), Option.empty());
                            columnChangeInfo.setDropColumn(true);
                            mappingUpdater
                                .addDropAssociationCommands(
                                    tableChangeInfo.getSystemTableUpdates(), entityAssociation);
                        } else {
                            TableChangeInfo associationTableChangeInfo = getOrCreateTableChangeInfo(
                                entityAssociation, modelAssociation, false);
                            associationTableChangeInfo.setDropTable(entityAssociation.isConcrete());
                            mappingUpdater.addDropAssociationCommands(
                                associationTableChangeInfo.getSystemTableUpdates(),
                                entityAssociation);
                        }

                    } else {
                        // An association that is kept and has its own table only needs the unique
                        // constraints that disappeared from the model removed.
                        if (!isSimpleAssociation(entityAssociation)) {
                            // Remove unique constraints of the association table
                            TableChangeInfo associationTableChangeInfo = getOrCreateTableChangeInfo(
                                entityAssociation, modelAssociation, false);
                            collectUniqueConstraintRemovals(
                                    modelAssociation.uniqueConstraints(),
                                    entityAssociation.uniqueConstraints(),
                                    associationTableChangeInfo,
                                    mappingUpdater
                            );
                        }
                    }
                }

                // Remove Indexes
                for (EntityIndex databaseIndex : databaseEntity.getIndices()) {
                    Option<EntityIndex> modelIndex = modelEntity.getIndex(databaseIndex.getGuid());
                    // The name check keeps an index from being queued for removal twice when an
                    // earlier step already queued one with the same name.
                    if (modelIndex.isEmpty() && tableChangeInfo
                        .getIndexToRemove(databaseIndex.getName()) == null) {
                        tableChangeInfo.addIndexToRemove(getRepresentationConverter()
                            .convertToIndex(tableChangeInfo.getDbTable(), databaseIndex));
                        mappingUpdater.addDropIndexCommands(tableChangeInfo.getSystemTableUpdates(),
                            databaseIndex);
                    }
                }

                // Remove remote primary keys
                collectRemotePrimaryKeyRemovals(modelEntity, databaseEntity);

                // Remove Unique Constraints
                collectUniqueConstraintRemovals(
                        modelEntity.uniqueConstraints(),
                        databaseEntity.uniqueConstraints(),
                        tableChangeInfo,
                        mappingUpdater
                );
            }
        }
    }

    /**
     * True only for the System.owner and System.changedBy associations. These live as columns in
     * the entity table rather than in a separate association table.
     */
    private boolean isSimpleAssociation(Association association) {
        return "System.owner".equals(association.associationName()) || "System.changedBy"
                .equals(association.associationName()) ;
    }

    /**
     * Walks every entity of the mapping model and compares it with the database entity that has
     * the same guid. A missing entity is created along with all its parent associations. For an
     * existing entity, renames, inheritance moves and remote table removal are collected first,
     * then attributes, associations, indexes and unique constraints.
     */
    @Override
    public void collectDatabaseUpdates(MappingModel databaseModel, MappingModel mappingModel,
                                       MappingUpdater mappingUpdater, Mapper mapper) {
        for (Entity mappingEntity : mappingModel.getEntities()) {
            Entity databaseEntity = databaseModel.getEntity(mappingEntity.guid());

            // Reuses any change info the removal pass already created for this guid, so flags from
            // both passes end up on one object.
            TableChangeInfo tableChangeInfo = getOrCreateTableChangeInfo(databaseEntity,
                mappingEntity);

            if (databaseEntity == null) {
                //Create entity
                tableChangeInfo.setCreateTable(mappingEntity.isConcrete());
                mappingUpdater
                    .addCreateEntityCommands(tableChangeInfo.getSystemTableUpdates(), mappingEntity);

                // Create associations
                collectAssociationUpdates(mappingEntity, databaseEntity, mappingUpdater,
                    databaseModel);
            } else {
                // The mapping entity is passed into the parameter named databaseEntity and the
                // database entity into modelEntity, so inside that method the first one is the
                // target side.
                boolean hasChanges = collectEntityRenameChanges(databaseModel, mappingUpdater,
                    mapper, mappingEntity, databaseEntity, tableChangeInfo);

                // The mapping entity is passed as fromEntity and the database entity as toEntity.
                if (collectEntityInheritanceChanges(mappingEntity, databaseEntity, tableChangeInfo)) {
                    hasChanges = true;
                }

                if (shouldRemoveRemoteEntityTable(mappingEntity, databaseEntity)) {
                    hasChanges = true;
                    tableChangeInfo.setDropTable(true);
                }

                // When any structural change was found, both the database and the model
                // inheritance trees are attached, so table moves can take super and sub tables
                // into account.
                if (hasChanges) {
                    tableChangeInfo.setDbInheritanceInfo(
                        getInheritanceStructure(databaseModel, tableChangeInfo.getDbTable(),
                            databaseEntity, TableType.DATABASE));
                    tableChangeInfo.setModelInheritanceInfo(
                        getInheritanceStructure(mappingModel, tableChangeInfo.getModelTable(),
                            mappingEntity, TableType.MODEL));

                    mappingUpdater.addUpdateEntityCommands(tableChangeInfo.getSystemTableUpdates(),
                        mappingEntity);

                }

                // Create remote primary keys
                collectRemotePrimaryKeyUpdates(mappingEntity, databaseEntity, tableChangeInfo);

                // Create/Update attributes
                collectAttributeUpdates(mappingEntity, databaseEntity, tableChangeInfo,
                    mappingUpdater, databaseModel);

                // Create associations
                collectAssociationUpdates(mappingEntity, databaseEntity, mappingUpdater,
                    databaseModel);

                // Index comparison needs the model table of this change info, which
                // getOrCreateTableChangeInfo set up from the mapping entity.
                collectIndexUpdates(mappingEntity, databaseEntity, tableChangeInfo, mappingUpdater);

                // Create Unique Constraints
                collectUniqueConstraintCreates(
                        mappingEntity.uniqueConstraints(),
                        databaseEntity.uniqueConstraints(),
                        tableChangeInfo,
                        mappingUpdater
                );
            }
        }
    }

    /**
     * Compares super-entity guids; with the arguments used by collectDatabaseUpdates, fromEntity
     * is the target entity. No super on the target side means inheritance is deleted. No super on
     * the other side means it is added. Two different supers mean it is moved. Returns true only
     * if one of these flags was set.
     */
    private boolean collectEntityInheritanceChanges(Entity fromEntity, Entity toEntity,
        TableChangeInfo tableChangeInfo) {
        if (!Objects.equals(fromEntity.superEntityGuid(), toEntity.superEntityGuid())) {
            if (fromEntity.superEntityGuid() == null) {
                tableChangeInfo.setDeleteInheritance(true);
            } else if (toEntity.superEntityGuid() == null) {
                tableChangeInfo.setAddInheritance(true);
            } else {
                tableChangeInfo.setMoveInheritance(true);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true when entity names differ. In that case it marks a table rename (only for
     * concrete entities), queues owner/changedBy association updates and renames auto-number
     * sequences. Given the caller's argument order, databaseEntity here holds the target entity
     * and modelEntity the stored one.
     */
    private boolean collectEntityRenameChanges(MappingModel fromModel, MappingUpdater mappingUpdater,
                                               Mapper mapper, Entity databaseEntity, Entity modelEntity, TableChangeInfo tableChangeInfo) {
        boolean hasChanges = false;
        if (!databaseEntity.entityName().equals(modelEntity.entityName())) {
            // If the table name is already used by some entity or association table in fromModel,
            // the rename first goes through a random temporary name. The name is a UUID with its
            // dashes removed, passed through the mapper. This lets two tables swap names without a
            // clash.
            if (tableNameOccursInModel(databaseEntity.tableName(), fromModel)) {
                tableChangeInfo.setTemporaryName(mapper
                    .getDatabaseName(StringUtils.remove(java.util.UUID.randomUUID().toString(), '-'),
                        0));
            }
            // The flag follows isConcrete, so only a concrete entity gets an actual ALTER of its
            // table name. hasChanges is still set either way.
            tableChangeInfo.setAlterTableName(databaseEntity.isConcrete());
            hasChanges = true;

            //Update the System.owner and System.changedBy associations of the renamed entity
            for (Association association : databaseEntity.getParentAssociations()) {
                // Only owner/changedBy associations that exist on both sides are updated, since
                // their records refer to the renamed entity.
                if (("System.owner".equals(association.associationName()) || "System.changedBy"
                    .equals(association.associationName()))
                    && modelEntity.getParentAssociation(association.guid()) != null) {
                    mappingUpdater.addUpdateAssociationCommands(tableChangeInfo.getSystemTableUpdates(), association);
                }
            }

            for (Attribute attribute : databaseEntity.getAttributes()) {
                Attribute modelAttribute = modelEntity.getAttribute(attribute.getGuid());
                // Only attributes that are auto-number on both sides have a sequence that can be
                // renamed.
                if (attribute.isAutoNumber() && modelAttribute != null && modelAttribute
                    .isAutoNumber()) {
                    if (!attribute.getAttributeSequence().getName()
                        .equals(modelAttribute.getAttributeSequence().getName())) {
                        ColumnChangeInfo columnChangeInfo = getOrCreateColumnChangeInfo(tableChangeInfo,
                            Option.apply(modelAttribute), Option.apply(attribute));
                        columnChangeInfo.setAlterSequenceName(true);
                        // A temporary sequence name is used when the table itself gets a temporary
                        // name, or when the target sequence name already exists in fromModel.
                        if (tableChangeInfo.getTemporaryName() != null
                            || sequenceNameOccursInModel(attribute.getAttributeSequence().getName(),
                            fromModel)) {
                            columnChangeInfo.setTemporarySequenceName(mapper.getDatabaseName(
                                StringUtils.remove(java.util.UUID.randomUUID().toString(), '-'), 0));
                        }
                        mappingUpdater.addUpdateSequenceNameCommands(tableChangeInfo
                            .getSystemTableUpdates(), attribute.getAttributeSequence());
                    }
                }
            }
        }
        return hasChanges;
    }

    /**
     * Returns true if the name matches any entity table or any parent-association table in the
     * model. The comparison is exact and case-sensitive.
     */
    private static boolean tableNameOccursInModel(String tableName, MappingModel model) {
        for (Entity entity : model.getEntities()) {
            if (entity.tableName().equals(tableName)) {
                return true;
            }

            for (Association association : entity.getParentAssociations()) {
                if (association.tableName().equals(tableName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Scans every auto-number attribute of every entity in the model for an exact match with the
     * sequence name.
     */
    private boolean sequenceNameOccursInModel(String sequenceName, MappingModel model) {
        for (Entity entity : model.getEntities()) {
            for (Attribute attribute : entity.getAttributes()) {
                if (attribute.isAutoNumber() && attribute.getAttributeSequence().getName()
                    .equals(sequenceName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds the inheritance tree around baseEntity. It holds the base entity with its association
     * tables, a linked chain of all ancestors up to the root, and every descendant reached
     * recursively. tableType chooses whether tables come from the database or the model cache.
     */
    private InheritanceInfo getInheritanceStructure(MappingModel model, Table table,
        Entity baseEntity, TableType tableType) {
        InheritanceInfo inheritanceInfo = new InheritanceInfo(baseEntity.entityName(), table);
        inheritanceInfo.addAssociationInfos(getAssociationInfos(baseEntity, tableType));

        addSuperInheritanceInfo(model, inheritanceInfo, baseEntity, tableType);
        addSubInheritanceInfoItems(inheritanceInfo, baseEntity, tableType);

        return inheritanceInfo;
    }

    private void addSuperInheritanceInfo(MappingModel model, InheritanceInfo inheritanceInfo,
        Entity baseEntity, TableType tableType) {
        if (baseEntity.superEntityGuid() != null) {
            // The super entity is looked up by guid without a null check, so the super must exist
            // in the same model.
            Entity superEntity = model.getEntity(baseEntity.superEntityGuid());
            // The recursion stops at the first entity whose superEntityGuid is null. Each level
            // sets a single super, so the result is a linear chain.
            Table superTable = getTable(superEntity, tableType);
            InheritanceInfo superEntityInfo = new InheritanceInfo(superEntity.entityName(),
                superTable);
            superEntityInfo.addAssociationInfos(getAssociationInfos(superEntity, tableType));
            inheritanceInfo.setSuperInheritanceInfo(superEntityInfo);

            addSuperInheritanceInfo(model, superEntityInfo, superEntity, tableType);
        }
    }

    /**
     * Recurses depth-first through getSubEntities. Each sub node is attached to its parent's info
     * before its own children are added.
     */
    private void addSubInheritanceInfoItems(InheritanceInfo inheritanceInfo, Entity baseEntity,
        TableType tableType) {
        for (Entity subEntity : baseEntity.getSubEntities()) {
            Table subTable = getTable(subEntity, tableType);
            InheritanceInfo subEntityInfo = new InheritanceInfo(subEntity.entityName(), subTable);
            subEntityInfo.addAssociationInfos(getAssociationInfos(subEntity, tableType));
            inheritanceInfo.addSubInheritanceInfo(subEntityInfo);

            addSubInheritanceInfoItems(subEntityInfo, subEntity, tableType);
        }
    }

    /**
     * Gathers the association tables and columns that point at this entity, so they can be moved
     * along with it. Parent associations, except owner/changedBy, give their parent column, plus
     * the child column when the association links the entity to itself. Child associations that
     * are not self-links give their child column.
     */
    private List<InheritanceAssociationInfo> getAssociationInfos(Entity entity, TableType tableType) {
        List<InheritanceAssociationInfo> associationInfoItems = new ArrayList<>();
        for (Association association : entity.getParentAssociations()) {
            if (!"System.owner".equals(association.associationName()) && !"System.changedBy"
                .equals(association.associationName())) {
                Table associationTable = getTable(association, tableType, false);
                List<Column> associationColumns = new ArrayList<>();
                // getTable is called with isParent=false here, so it returns the association's own
                // table.
                associationColumns.add(associationTable.getColumn(association.parentColumnName()));
                // For a self-association both columns refer to this entity, so both are collected
                // here. The child-association loop below then skips it to avoid a double entry.
                if (association.parentEntity().guid().equals(association.childEntity().guid())) {
                    associationColumns.add(associationTable.getColumn(association.childColumnName()));
                }

                associationInfoItems.add(new InheritanceAssociationInfo(associationTable,
                    associationColumns, false));
            }
        }
        for (Association association : entity.getChildAssociations()) {
            if (!association.parentEntity().guid().equals(association.childEntity().guid())) {
                boolean isAssociationOwnerOrChangedBy =
                        "System.owner".equals(association.associationName()) || "System.changedBy".equals(association.associationName());
                // For owner/changedBy, isParent=true makes getTable use the parent entity's guid
                // as the cache key. The result is whatever table is cached for that entity, if
                // any, because their column lives in an entity table.
                Table associationTable = getTable(association, tableType, isAssociationOwnerOrChangedBy);
                List<Column> associationColumns = new ArrayList<>();
                associationColumns.add(associationTable.getColumn(association.childColumnName()));
                associationInfoItems.add(new InheritanceAssociationInfo(associationTable, associationColumns, isAssociationOwnerOrChangedBy));
            }
        }

        return associationInfoItems;
    }

    /**
     * For each attribute of the target entity, matched by guid, either records a new column or
     * compares it with the stored attribute. Stored attributes missing from the target are handled
     * by the removal pass.
     */
    private void collectAttributeUpdates(Entity mappingEntity, Entity databaseEntity,
                                         TableChangeInfo tableChangeInfo, MappingUpdater mappingUpdater, MappingModel databaseModel) {
        for (Attribute attribute : mappingEntity.getAttributes()) {
            Attribute databaseAttribute = databaseEntity.getAttribute(attribute.getGuid());
            // A column change info is created for every attribute, changed or not. For a new
            // attribute the database side is Option.empty().
            ColumnChangeInfo columnChangeInfo = getOrCreateColumnChangeInfo(tableChangeInfo,
                Option.apply(databaseAttribute), Option.apply(attribute));
            if (databaseAttribute == null) {
                // Create Attribute
                collectAttributeCreateInfo(databaseEntity, tableChangeInfo, mappingUpdater,
                    attribute, columnChangeInfo);
            } else {
                collectAttributeChangeInfo(databaseEntity, tableChangeInfo, mappingUpdater,
                    databaseModel, attribute, databaseAttribute, columnChangeInfo);
            }
        }
    }

    /**
     * Collects every difference between the target and stored versions of one attribute: name,
     * column type (via ColumnTypeAnalyzer), auto-number transitions, sequence start value and
     * default value. Queues a single update-attribute command if any of these changed.
     */
    private void collectAttributeChangeInfo(Entity databaseEntity, TableChangeInfo tableChangeInfo,
        MappingUpdater mappingUpdater, MappingModel databaseModel, Attribute attribute,
        Attribute databaseAttribute, ColumnChangeInfo columnChangeInfo) {
        boolean hasChanges = false;
        if (!attribute.getAttributeName().equals(databaseAttribute.getAttributeName())) {
            // Alter name
            collectAttributeRenameInfo(tableChangeInfo, mappingUpdater, databaseModel, attribute,
                databaseAttribute, columnChangeInfo);
            hasChanges = true;
        }

        // ColumnTypeAnalyzer writes type-related flags straight onto columnChangeInfo and reports
        // whether it found a change.
        if (ColumnTypeAnalyzer
            .setColumnChanges(attribute, databaseAttribute, columnChangeInfo,
                getRepresentationConverter())) {
            hasChanges = true;
        }

        if (attribute.isAutoNumber()) {
            if (databaseAttribute.isAutoNumber()) {
                // A start-value change alone does not set hasChanges. That method queues its own
                // sequence commands.
                collectAttributeSequenceStartValueChanges(tableChangeInfo, mappingUpdater,
                    attribute, databaseAttribute, columnChangeInfo);
            } else {
                collectAttributeTypeToSequenceChanges(databaseEntity, tableChangeInfo, mappingUpdater, attribute,
                        databaseAttribute, columnChangeInfo);
                hasChanges = true;
            }
        } else {
            if (databaseAttribute.isAutoNumber()) {
                // The attribute stopped being auto-number, so its database sequence is dropped.
                columnChangeInfo.setDeleteSequence(true);
                mappingUpdater.addDropSequenceCommands(tableChangeInfo.getSystemTableUpdates(),
                    databaseAttribute.getAttributeSequence());
                hasChanges = true;
            }
        }

        // A null stored default is treated as an empty string. The target default is dereferenced
        // directly, so it must not be null here.
        String databaseDefaultString =
            databaseAttribute.getDefaultValue() == null ? "" : databaseAttribute.getDefaultValue();
        if (!attribute.getDefaultValue().equals(databaseDefaultString)) {
            hasChanges = true;
        }

        if (hasChanges) {
            mappingUpdater
                .addUpdateAttributeCommands(tableChangeInfo.getSystemTableUpdates(), attribute);
        }

        // If the column is marked to be dropped (and so recreated), any rename or sequence
        // alteration recorded above would act on a column that no longer exists, so those flags
        // are cleared.
        if (columnChangeInfo.shouldDropColumn()) {
            //Column is dropped, nothing to alter
            columnChangeInfo.setAlterColumnName(false);
            columnChangeInfo.setAlterColumnType(false);
            columnChangeInfo.setAlterSequenceName(false);
            columnChangeInfo.setAlterSequenceStartValue(false);
        }
    }

    /**
     * Turns an existing non-auto-number column into an auto-number and always queues a
     * create-sequence command. Numeric columns continue after their current maximum. Other columns
     * are numbered by row count. For example, a MAX of 120 with start 1 gives current value 120
     * and a model start of 121.
     */
    private void collectAttributeTypeToSequenceChanges(Entity databaseEntity, TableChangeInfo tableChangeInfo,
                                                       MappingUpdater mappingUpdater, Attribute attribute, Attribute databaseAttribute, ColumnChangeInfo columnChangeInfo) {
        columnChangeInfo.setCreateSequence(true);
        AttributeSequence attributeSequence = attribute.getAttributeSequence();
        if (isSuitableAsAutoNumber(databaseAttribute)) {

            // JDBC getLong returns 0 for SQL NULL, so an empty table yields 0 here rather than
            // null.
            Long maxAttributeValue = getMaxNumberValue(databaseAttribute);
            // The sequence is only moved when its first value would collide with existing data.
            // With max 5 and start 100, 6 > 100 is false and the sequence keeps its configured
            // start.
            if (maxAttributeValue != null && (maxAttributeValue + 1) > attributeSequence.getStartValue()) {
                attributeSequence.setCurrentDbValue(maxAttributeValue);
                setCurrentValueOnSequence(columnChangeInfo, maxAttributeValue, true);
            }
        } else {
            String idColumnName = datastore.getMapper().getColumnName(databaseEntity.guid(), databaseEntity.entityName(), ConnectionBusConstants.ID);
            Long objectCount = getAggregateNumberValue(databaseEntity.tableName(), idColumnName, AggregateFunction.COUNT);
            if (objectCount != null && objectCount > 0) {
                // Keeps only the low 48 bits of the row count, then offsets it by start-1. For
                // example, 10 rows with start 1 give 10, and 10 rows with start 100 give 109. The
                // start value is left unchanged here.
                Long dbCurrentValue = ((objectCount) & 0xFFFFFFFFFFFFL) + (attributeSequence.getStartValue() - 1);
                attributeSequence.setCurrentDbValue(dbCurrentValue);
                setCurrentValueOnSequence(columnChangeInfo, dbCurrentValue, false);
            }
        }
        // Always create the sequence
        mappingUpdater.addCreateSequenceCommands(tableChangeInfo.getSystemTableUpdates(), attributeSequence);
    }

    /**
     * && binds tighter than ||, so the precision check applies only to Decimal. Long, Integer and
     * Float always qualify. Decimal qualifies when its integer digits (precision minus scale)
     * number fewer than 19. For example, precision 20 and scale 2 give 18 and pass, while
     * precision 25 and scale 0 fail.
     */
    protected boolean isSuitableAsAutoNumber(Attribute databaseAttribute) {
        MemberDataType dataType = databaseAttribute.getType();
        return isSameType(dataType, MemberDataType.Long.class) ||
                isSameType(dataType, MemberDataType.Integer.class) ||
                isSameType(dataType, MemberDataType.Float.class) ||
                isSameType(dataType, MemberDataType.Decimal.class) && databaseAttribute.getPrecision()
                        - databaseAttribute.getScale() < 19;
    }

    private boolean isSameType(MemberDataType dataType, Class<? extends MemberDataType> classType) {
        return classType.isInstance(dataType);
    }

    /**
     * Writes the value onto the sequence of the change info's model column, which is separate from
     * the attribute's own sequence that callers update themselves. A start value of current+1 is
     * written only when setStartValue is true.
     */
    private void setCurrentValueOnSequence(ColumnChangeInfo columnChangeInfo,
                                           Long dbCurrentValue, boolean setStartValue) {
        // Requires a model column with a sequence. Both exist here because callers only use this
        // for auto-number attributes on the target side.
        Sequence modelSequence = columnChangeInfo.getModelColumn().getSequence();
        modelSequence.setCurrentDbValue(dbCurrentValue);
        if (setStartValue) {
            modelSequence.setStartValue(dbCurrentValue + 1);
        }
    }

    /**
     * Runs only when the two start values differ, and always queues an update-sequence command
     * then. The sequence is reset to the new start only when that start lies above the current
     * maximum column value.
     */
    private void collectAttributeSequenceStartValueChanges(TableChangeInfo tableChangeInfo, MappingUpdater mappingUpdater,
                                                           Attribute attribute, Attribute databaseAttribute, ColumnChangeInfo columnChangeInfo) {
        if (attribute.getAttributeSequence().getStartValue() != databaseAttribute
                .getAttributeSequence().getStartValue()) {
            Long maxDbValue = getMaxNumberValue(databaseAttribute);
            // For example, max 50 and start 100 pass (51 <= 100), so the current value becomes 99
            // and the next value issued is 100. With start 10 and max 50 the current value is
            // kept, so no existing value is issued again.
            if (maxDbValue == null || maxDbValue + 1 <= attribute.getAttributeSequence().getStartValue()) {
                columnChangeInfo.setAlterSequenceStartValue(true);
                attribute.getAttributeSequence().setCurrentDbValue(attribute.getAttributeSequence().getStartValue() - 1);
                mappingUpdater.addUpdateSequenceCurrentValueCommands(tableChangeInfo.getSystemTableUpdates(), attribute.getAttributeSequence());
            }
            mappingUpdater
                    .addUpdateSequenceCommands(tableChangeInfo.getSystemTableUpdates(), attribute.getAttributeSequence());
        }
    }

    /**
     * Marks the column rename and, for attributes that stay auto-number with a changed sequence
     * name, also the sequence rename. Random temporary names are used where the new name could
     * collide.
     */
    private void collectAttributeRenameInfo(TableChangeInfo tableChangeInfo, MappingUpdater mappingUpdater,
                                            MappingModel databaseModel, Attribute attribute, Attribute databaseAttribute, ColumnChangeInfo columnChangeInfo) {
        // If the new column name already exists in the database table, for example when two
        // columns swap names, the rename goes through a random temporary name first.
        if (columnNameOccursInTable(attribute.getColumnName(), tableChangeInfo.getDbTable())) {
            columnChangeInfo.setTemporaryName(getMapper()
                .getDatabaseName(StringUtils.remove(java.util.UUID.randomUUID().toString(), '-'), 0));
        }
        columnChangeInfo.setAlterColumnName(true);
        if (attribute.isAutoNumber() &&
            databaseAttribute.isAutoNumber()) {
            if (!attribute.getAttributeSequence().getName()
                .equals(databaseAttribute.getAttributeSequence().getName())) {
                columnChangeInfo.setAlterSequenceName(true);
                // A temporary column name forces a temporary sequence name as well, and so does a
                // target sequence name that already exists in the database model.
                if (columnChangeInfo.getTemporaryName() != null
                    || sequenceNameOccursInModel(attribute.getAttributeSequence().getName(),
                    databaseModel)) {
                    columnChangeInfo.setTemporarySequenceName(getMapper().getDatabaseName(
                        StringUtils.remove(java.util.UUID.randomUUID().toString(), '-'), 0));
                }
                mappingUpdater.addUpdateSequenceNameCommands(tableChangeInfo.getSystemTableUpdates(), attribute
                    .getAttributeSequence());
            }
        }
    }

    /**
     * Marks a new column and queues its create command. For a new auto-number column on a table
     * that has rows, the sequence starts past the existing rows. For example, 3 rows with start 1
     * give current value 3, so the rows can be numbered 1 to 3 and new objects get 4 onward.
     */
    private void collectAttributeCreateInfo(Entity databaseEntity, TableChangeInfo tableChangeInfo,
                                            MappingUpdater mappingUpdater, Attribute attribute, ColumnChangeInfo columnChangeInfo) {
        columnChangeInfo.setCreateColumn(true);
        if (attribute.isAutoNumber()) {
            String idColumnName = datastore.getMapper().getColumnName(databaseEntity.guid(), databaseEntity.entityName(), ConnectionBusConstants.ID);
            Long objectCount = getAggregateNumberValue(databaseEntity.tableName(), idColumnName, AggregateFunction.COUNT);
            if (objectCount != null && objectCount > 0) {
                AttributeSequence attributeSequence = attribute.getAttributeSequence();
                Long dbCurrentValue = objectCount + (attributeSequence.getStartValue() - 1);
                attributeSequence.setCurrentDbValue(dbCurrentValue);
                setCurrentValueOnSequence(columnChangeInfo, dbCurrentValue, false);
            }
        }
        mappingUpdater
            .addCreateAttributeCommands(tableChangeInfo.getSystemTableUpdates(), attribute);
    }

    /**
     * Runs MAX over the attribute's own column in its entity's table.
     */
    private Long getMaxNumberValue(Attribute databaseAttribute) {
        return getAggregateNumberValue(databaseAttribute.getEntity().tableName(), databaseAttribute.getColumnName(), AggregateFunction.MAX);
    }

    /**
     * Builds an OQL query of the form SELECT aggregate(column) FROM table and renders it with the
     * datastore's query renderer. The query runs on a connection taken from the datastore and is
     * closed afterwards. Returns null only if the result has no row. SQL NULL comes back as 0.
     */
    private Long getAggregateNumberValue(String tableName, String columnName, AggregateFunction aggregateFunction) {
        AggregateExpr maxAggregateExpr = new AggregateExpr(aggregateFunction, new SelectorLocation(columnName));
        FromClause fromClause = new FromClause(new FromLocation(tableName));
        SelectQuery selectQuery = new SelectQuery();
        selectQuery.setSelectColumns(new SelectColumns(maxAggregateExpr));
        selectQuery.setFrom(fromClause);
        QueryStringBuilder queryStringBuilder = datastore.getQueryRenderer()
            .render(selectQuery);

        Connection connection = null;
        try {
            Long maxDbValue = null;
            connection = datastore.getConnection();
            Statement stmt = connection.createStatement();
            ResultSet resultSet = stmt.executeQuery(queryStringBuilder.toString());
            if (resultSet.next()) {
                maxDbValue = resultSet.getLong(1);
            }
            resultSet.close();
            stmt.close();
            return maxDbValue;
        } catch (SQLException e) {
            // The rendered query text goes into the message, so a failed MAX or COUNT can be
            // traced to its SQL.
            throw new ConnectionBusRuntimeException(
                "Failed to retrieve max auto number value when executing query: "
                    + queryStringBuilder.toString(), e);
        } finally {
            if (connection != null) {
                try {
                    // An error while closing is swallowed, so it cannot hide the return value or
                    // an exception already thrown.
                    connection.close();
                } catch (SQLException e) {
                    //Dont care
                }
            }
        }
    }

    /**
     * For each parent association of the target entity, creates or alters its storage.
     * databaseEntity may be null, and then every association is new. Owner/changedBy only ever get
     * a new column in the entity table. Other associations get a new table, or a renamed table or
     * columns, with indexes and unique constraints rebuilt when names change.
     */
    private void collectAssociationUpdates(Entity entity, Entity databaseEntity,
                                           MappingUpdater mappingUpdater, MappingModel databaseModel) {
        for (Association entityAssociation : entity.getParentAssociations()) {
            // Matched by association guid, so renamed associations are found and altered rather
            // than recreated.
            Association databaseAssociation = databaseEntity != null ? databaseEntity.getParentAssociation(entityAssociation.guid()) : null;

            if ("System.owner".equals(entityAssociation.associationName()) || "System.changedBy".equals(entityAssociation.associationName())) {
                // `System.owner` and `System.changedBy` are columns in the entity table
                if (databaseAssociation == null || !databaseAssociation.childEntity().guid()
                    .equals(entityAssociation.childEntity().guid())) {
                    // Both arguments share the entity guid, so this returns the entity's existing
                    // change info, or creates one when the entity is new.
                    TableChangeInfo tableChangeInfo = getOrCreateTableChangeInfo(databaseEntity, entity);
                    // Only the target column name is given, so the column change describes a
                    // column to add to the entity table.
                    ColumnChangeInfo columnChangeInfo = getOrCreateColumnChangeInfoByName(tableChangeInfo,
                        Option.empty(), Option.apply(entityAssociation.childColumnName()));
                    columnChangeInfo.setCreateColumn(true);
                    mappingUpdater.addCreateAssociationCommands(tableChangeInfo.getSystemTableUpdates(), entityAssociation);
                }
            } else {
                // Keyed by the association guid, with both database and model tables of the
                // association itself (isParent=false).
                TableChangeInfo tableChangeInfo = getOrCreateTableChangeInfo(databaseAssociation, entityAssociation, false);
                if (databaseAssociation == null || !databaseAssociation.childEntity().guid()
                    .equals(entityAssociation.childEntity().guid())) {
                    // No database association reference, create association table
                    tableChangeInfo.setCreateTable(entityAssociation.isConcrete());
                    mappingUpdater.addCreateAssociationCommands(tableChangeInfo.getSystemTableUpdates(), entityAssociation);
                } else {
                    boolean hasChanges = false;
                    // Tracks whether all indexes and unique constraints of the association table
                    // must be rebuilt. Later checks assign isConcrete to it instead of ORing, so
                    // the last matching check decides.
                    boolean indexesInvalid = false;
                    // Alter association table, existing database association found
                    if (!Objects.equals(entityAssociation.indexName(), databaseAssociation.indexName())) {
                        indexesInvalid = true;
                        hasChanges = true;
                    }

                    // The drop flag from shouldRemoveAssociationTable may be overwritten further
                    // down when the parent or child entity changed.
                    tableChangeInfo.setDropTable(shouldRemoveAssociationTable(entityAssociation, databaseAssociation));

                    if (!entityAssociation.associationName()
                        .equals(databaseAssociation.associationName())) {
                        // The same temporary-name step as for entity tables. It avoids a clash
                        // when the new table name already exists in the database model.
                        if (tableNameOccursInModel(entityAssociation.tableName(), databaseModel)) {
                            tableChangeInfo.setTemporaryName(getMapper().getDatabaseName(
                                StringUtils.remove(java.util.UUID.randomUUID().toString(), '-'), 0));
                        }
                        tableChangeInfo.setAlterTableName(entityAssociation.isConcrete());
                        hasChanges = true;
                        // Renaming the table invalidates its index names, but only for concrete
                        // associations that actually have a table.
                        indexesInvalid = entityAssociation.isConcrete();
                    }
                    if (!entityAssociation.parentColumnName()
                        .equals(databaseAssociation.parentColumnName())) {

                        // The column change pairs the database column under its old name with the
                        // model column under its new name.
                        Column modelColumn = tableChangeInfo.getModelTable()
                            .getColumn(entityAssociation.parentColumnName());
                        ColumnChangeInfo columnChangeInfo = tableChangeInfo
                            .getOrCreateColumnChangeInfo(
                                tableChangeInfo.getDbTable().getColumn(databaseAssociation.parentColumnName()),
                                modelColumn);
                        // A temporary column name is used when the new name is already taken in
                        // the database table, for example when parent and child columns swap
                        // names.
                        if (columnNameOccursInTable(entityAssociation.parentColumnName(),
                            tableChangeInfo.getDbTable())) {
                            columnChangeInfo.setTemporaryName(getMapper()
                                .getDatabaseName(
                                    StringUtils.remove(java.util.UUID.randomUUID().toString(), '-'),
                                    0));
                        }
                        columnChangeInfo.setAlterColumnName(entityAssociation.isConcrete());
                        hasChanges = true;
                        indexesInvalid = entityAssociation.isConcrete();
                    }

                    if (!entityAssociation.childColumnName()
                        .equals(databaseAssociation.childColumnName())) {

                        Column modelColumn = tableChangeInfo.getModelTable()
                            .getColumn(entityAssociation.childColumnName());
                        ColumnChangeInfo columnChangeInfo = tableChangeInfo
                            .getOrCreateColumnChangeInfo(
                                tableChangeInfo.getDbTable().getColumn(databaseAssociation.childColumnName()),
                                modelColumn);
                        if (columnNameOccursInTable(entityAssociation.childColumnName(),
                            tableChangeInfo.getDbTable())) {
                            columnChangeInfo.setTemporaryName(getMapper()
                                .getDatabaseName(
                                    StringUtils.remove(java.util.UUID.randomUUID().toString(), '-'),
                                    0));
                        }
                        columnChangeInfo.setAlterColumnName(entityAssociation.isConcrete());
                        hasChanges = true;
                        indexesInvalid = entityAssociation.isConcrete();
                    }

                    // If either endpoint entity changed, the table's columns no longer fit, so a
                    // concrete association table is dropped and created again.
                    if (!entityAssociation.childEntity().guid()
                        .equals(databaseAssociation.childEntity().guid()) || !entityAssociation
                        .parentEntity().guid()
                        .equals(databaseAssociation.parentEntity().guid())) {
                        hasChanges = true;
                        tableChangeInfo.setDropTable(entityAssociation.isConcrete());
                        tableChangeInfo.setCreateTable(entityAssociation.isConcrete());
                    }

                    // Every database index is queued for removal and every model index for
                    // creation, and all unique constraints are recreated, because names derived
                    // from the old table or columns are stale.
                    if (indexesInvalid) {
                        //Remove and recreate indexes
                        for (Index index : tableChangeInfo.getDbTable().getIndices()) {
                            tableChangeInfo.addIndexToRemove(index);
                        }
                        for (Index index : tableChangeInfo.getModelTable().getIndices()) {
                            tableChangeInfo.addIndexToCreate(index);
                        }
                        recreateAllAssociationUniqueConstraints(
                                entityAssociation.uniqueConstraints(),
                                databaseAssociation.uniqueConstraints(),
                                tableChangeInfo,
                                mappingUpdater
                        );
                    } else {
                        // When nothing invalidated the indexes, only unique constraints that are
                        // new in the model are created.
                        collectUniqueConstraintCreates(
                                entityAssociation.uniqueConstraints(),
                                databaseAssociation.uniqueConstraints(),
                                tableChangeInfo,
                                mappingUpdater
                        );
                    }

                    if (hasChanges) {
                        mappingUpdater.addUpdateAssociationCommands(
                                tableChangeInfo.getSystemTableUpdates(), entityAssociation);
                    }
                }
            }
        }
    }

    /**
     * Compares each target index with the stored index that has the same guid. A missing one is
     * created. An existing one is dropped and recreated when its name, column count, column guids
     * or sort directions differ. Indexes gone from the model are handled by the removal pass.
     */
    private void collectIndexUpdates(Entity mappingEntity, Entity databaseEntity, TableChangeInfo tableChangeInfo, MappingUpdater mappingUpdater) {
        for (EntityIndex mappingIndex : mappingEntity.getIndices()) {
            Option<EntityIndex> databaseIndex = databaseEntity.getIndex(mappingIndex.getGuid());
            // Both representations are built up front. The model index is converted against the
            // model table and the old one against the database table, so column names match each
            // side.
            Index modelIndexToCreate = getRepresentationConverter().convertToIndex(tableChangeInfo.getModelTable(), mappingIndex);
            if (databaseIndex.isEmpty()) {
                tableChangeInfo.addIndexToCreate(modelIndexToCreate);
                mappingUpdater.addCreateIndexCommands(tableChangeInfo.getSystemTableUpdates(), mappingIndex);
            } else {
                boolean indexRemoved = false;

                EntityIndex dbIndex = databaseIndex.get();
                Index dbIndexToDrop = getRepresentationConverter().convertToIndex(tableChangeInfo.getDbTable(), dbIndex);
                if (!mappingIndex.getName().equals(dbIndex.getName())) {
                    tableChangeInfo.addIndexToRemove(dbIndexToDrop);
                    tableChangeInfo.addIndexToCreate(modelIndexToCreate);
                    indexRemoved = true;
                } else if (mappingIndex.getAttributes().size() != dbIndex.getAttributes().size()) {
                    // Potentially an attribute was added to the index, recreate
                    tableChangeInfo.addIndexToRemove(dbIndexToDrop);
                    tableChangeInfo.addIndexToCreate(modelIndexToCreate);
                    indexRemoved = true;
                } else {
                    // The sizes are equal at this point, so the two iterators advance in step and
                    // the database iterator cannot run out first.
                    Iterator<IndexAttribute> mappingAttributeIt = mappingIndex.getAttributes().iterator();
                    Iterator<IndexAttribute> dbAttributeIt = dbIndex.getAttributes().iterator();
                    while (mappingAttributeIt.hasNext()) {
                        IndexAttribute mappingColumn = mappingAttributeIt.next();
                        IndexAttribute dbColumn = dbAttributeIt.next();

                        // Order matters: the same columns in a different position count as a
                        // change and cause a rebuild.
                        if (!mappingColumn.getIndexColumnGuid().equals(dbColumn.getIndexColumnGuid())
                                || mappingColumn.getSortDirection() != dbColumn.getSortDirection()) {
                            tableChangeInfo.addIndexToRemove(dbIndexToDrop);
                            tableChangeInfo.addIndexToCreate(modelIndexToCreate);
                            indexRemoved = true;
                        }
                    }
                }

                // Both the drop and the create system-table command are queued with the target
                // index.
                if (indexRemoved) {
                    mappingUpdater.addDropIndexCommands(tableChangeInfo.getSystemTableUpdates(), mappingIndex);
                    mappingUpdater.addCreateIndexCommands(tableChangeInfo.getSystemTableUpdates(), mappingIndex);
                }
            }
        }
    }

    /**
     * Returns the change info cached in tableChanges() under the entity guid, creating it on first
     * use. The first caller decides which tables it holds. For example, when the removal pass
     * creates one with a null model table, later calls for that guid get the same object and never
     * add a model table.
     */
    private TableChangeInfo getOrCreateTableChangeInfo(Entity databaseEntity,
                                                       Entity mappingEntity) {
        // The database entity's guid is preferred, but both sides share the guid, so either side
        // gives the same key. At least one entity must be non-null.
        UUID guid = databaseEntity != null ? databaseEntity.guid() : mappingEntity.guid();
        TableChangeInfo tableChangeInfo = tableChanges().get(guid);
        if (tableChangeInfo == null) {
            Table databaseTable =
                databaseEntity != null ? getTable(databaseEntity, TableType.DATABASE) : null;
            Table tableFromModel =
                mappingEntity != null ? getTable(mappingEntity, TableType.MODEL) : null;
            tableChangeInfo = new TableChangeInfo(databaseTable, tableFromModel);
            tableChanges().put(guid, tableChangeInfo);
        }
        return tableChangeInfo;
    }

    /**
     * The association counterpart of the entity overload, keyed by association guid. isParent is
     * forwarded to getTable and decides which cache key and table are used.
     */
    private TableChangeInfo getOrCreateTableChangeInfo(Association databaseAssociation,
                                                       Association mappingAssociation, boolean isParent) {
        UUID uuid = databaseAssociation != null ? databaseAssociation.guid() : mappingAssociation.guid();
        TableChangeInfo tableChangeInfo = tableChanges().get(uuid);
        if (tableChangeInfo == null) {
            Table databaseTable =
                databaseAssociation != null ? getTable(databaseAssociation, TableType.DATABASE, isParent) : null;
            Table modelTable =
                mappingAssociation != null ? getTable(mappingAssociation, TableType.MODEL, isParent) : null;
            tableChangeInfo = new TableChangeInfo(databaseTable, modelTable);
            tableChanges().put(uuid, tableChangeInfo);
        }
        return tableChangeInfo;
    }

    /**
     * Converts the entity to a Table at most once per side, and caches the result by entity guid
     * in the map chosen by tableType.
     */
    private Table getTable(Entity mappingEntity, TableType tableType) {
        Table table;
        if (tableType == TableType.DATABASE) {
            table = databaseTableMap.get(mappingEntity.guid());
        } else {
            table = modelTableMap.get(mappingEntity.guid());
        }
        if (table == null) {
            table = getRepresentationConverter().convertToTable(mappingEntity);
            if (tableType == TableType.DATABASE) {
                databaseTableMap.put(mappingEntity.guid(), table);
            } else {
                modelTableMap.put(mappingEntity.guid(), table);
            }
        }
        return table;
    }

    /**
     * Converts the association to a Table and caches it. With isParent=true the key is the parent
     * entity's guid, so an entity table already cached under that guid is returned instead of a
     * new conversion.
     */
    private Table getTable(Association mappingAssociation, TableType tableType, boolean isParent) {
        UUID uuid = isParent ? mappingAssociation.parentEntity().guid() : mappingAssociation.guid();
        Table table;
        if (tableType == TableType.DATABASE) {
            table = databaseTableMap.get(uuid);
        } else {
            table = modelTableMap.get(uuid);
        }
        if (table == null) {
            table = getRepresentationConverter().convertToTable(mappingAssociation);
            if (tableType == TableType.DATABASE) {
                databaseTableMap.put(uuid, table);
            } else {
                modelTableMap.put(uuid, table);
            }
        }
        return table;
    }

}
