/*
 * Builds the SQL command lists run before and after model synchronization, choosing migrations by
 * the version stored in the database's sync version info. Before synchronization it gathers the
 * data store configurator's commands. For databases older than 4.1.1 it also adds system
 * properties table creation and version update commands. After synchronization it may copy an
 * identifier into the file document __FileName__ column and realign the related sequence state
 * from the current maximum identifier. It then appends the DDL renderer's own commands. Queries
 * are built as OQL objects and turned into SQL by the data store's query renderer.
 */
package com.dravivo.connectionbus.modelsynchronization.migration;

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand;
import com.dravivo.basis.connectionbus.requests.AggregateFunction;
import com.dravivo.connectionbus.ConnectionBusConstants;
import com.dravivo.connectionbus.Version;
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore;
import com.dravivo.connectionbus.connections.jdbc.rendering.IOqlRenderer;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.modelsynchronization.SqlCommandImpl;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingConstants;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingModel;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingUpdater;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.DatabaseChangeInfo;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.DatabaseSyncVersionInfo;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Sequence;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DdlRenderer;
import com.dravivo.connectionbus.retrieve.query.oql.AggregateExpr;
import com.dravivo.connectionbus.retrieve.query.oql.FromClause;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumnGroup;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateQuery;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateTerm;
import com.dravivo.connectionbus.retrieve.query.oql.ValueInt;
import com.dravivo.connectionbus.retrieve.query.oql.ValueString;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import scala.collection.JavaConverters;

/**
 * Produces the SQL commands that migrate data of older databases before and after model
 * synchronization.
 */
public class RenderingPhaseMigrationHelper {

    private final JdbcDataStore dataStore;
    private final Mapper mapper;
    private final DatabaseChangeInfo dbChangeInfo;
    private final DdlRenderer ddlRenderer;
    private final IOqlRenderer queryRenderer;

    /**
     * The mapper and query renderer come from the data store, so table names, column names and
     * rendered SQL follow that store's mapping and renderer.
     */
    public RenderingPhaseMigrationHelper(JdbcDataStore dataStore, DatabaseChangeInfo dbChangeInfo, DdlRenderer ddlRenderer) {
        this.dataStore = dataStore;
        this.dbChangeInfo = dbChangeInfo;
        this.ddlRenderer = ddlRenderer;
        this.mapper = dataStore.getMapper();
        this.queryRenderer = dataStore.getQueryRenderer();
    }

    /**
     * Returns an empty, unmodifiable list when the change info has no sync version. Otherwise it
     * returns a new list with the configurator commands first and any 4.1.1 migration commands
     * after them.
     */
    public List<SQLCommand> getPreSynchronizationCommands() {
        List<SQLCommand> commands =
            dbChangeInfo.databaseSyncVersionInfoAsJava()
                .map(DatabaseSyncVersionInfo::version)
                .map(version -> {
                    List<SQLCommand> presynchCommands = new ArrayList<>();

                    MappingModel dbModel = dbChangeInfo.databaseModel();
                    // Execute potential database configurator commands
                    presynchCommands.addAll(
                        dataStore
                            .getConfigurator()
                            .getPresynchronizationCommands(dataStore, version, dbModel));

                    // Only databases recorded below 4.1.1 get this migration; at 4.1.1 or newer
                    // only the configurator commands are returned.
                    if (version.compareTo(Version.parse("4.1.1")) < 0) {
                        // create the system properties tables before adding the version update commands
                        presynchCommands.addAll(
                            JavaConverters
                                .asJavaCollectionConverter(
                                    new SystemPropertiesTableCreation(
                                        new MappingConstants(mapper),
                                        ddlRenderer)
                                        .commands())
                                .asJavaCollection());
                        // Appends commands recording 4.1.1 as the reached version with the current
                        // date and time, after the table creation commands already in the list.
                        new MappingUpdater(dataStore)
                            .addUpdateVersionCommands(presynchCommands, Version.parse("4.1.1"), new Date());
                    }
                    return presynchCommands;
                })
                .orElseGet(Collections::emptyList);
        return commands;
    }

    /**
     * The file document migration needs a sync version, but the DDL renderer's post
     * synchronization commands are appended in every case, always after any migration commands.
     */
    public List<SQLCommand> getPostSynchronizationCommands() {
        List<SQLCommand> postsynchCommands = new ArrayList<>();

        dbChangeInfo.databaseSyncVersionInfoAsJava().map(DatabaseSyncVersionInfo::version).ifPresent(version -> {
            if ((version.compareTo(Version.parse("3.0.0.4")) < 0)) {
                updateFileDocumentTable(postsynchCommands, false);
            } else if ((version.compareTo(Version.parse("4.0.6")) == 0)) {
                updateFileDocumentTable(postsynchCommands, true);
            }
        });

        // Add the DDL renderer's post synchronization commands
        postsynchCommands.addAll(
                JavaConverters.seqAsJavaListConverter(
                        ddlRenderer.postSynchronizationCommands()
                ).asJava()
        );
        return postsynchCommands;
    }

    /**
     * Queues an UPDATE copying an identifier into __FileName__ for System.FileDocument rows. If
     * the table has rows, it then adds commands setting the sequence state from the largest source
     * identifier. fileIdToId selects FileID as the source; otherwise the ID column AND-ed with a
     * fixed mask is used.
     */
    private void updateFileDocumentTable(final List<SQLCommand> commands, boolean fileIdToId) {
        final String table = mapper.getTableName("System.FileDocument");
        // No where clause is ever set on this query, so the update applies to all rows.
        final UpdateQuery updateFileDocumentQuery = new UpdateQuery(table);

        final IMetaObject metaFileDocument = dataStore.getCore().getMetaObject("System.FileDocument");
        final UUID documentEntityId = metaFileDocument.getModelGUID();

        // Kept outside the branches because it is reused below as the MAX argument, so the maximum
        // is taken over the raw source column.
        final SelectorLocation fileDocumentIdColumnLocation;

        final String fileNameColumn = mapper.getColumnName(documentEntityId, "System.FileDocument", "__FileName__");
        if (fileIdToId) {
            fileDocumentIdColumnLocation =
                    new SelectorLocation(
                        mapper.getColumnName(documentEntityId, "System.FileDocument", "FileID"));
            updateFileDocumentQuery.addTerm(fileNameColumn, fileDocumentIdColumnLocation);
        } else {
            fileDocumentIdColumnLocation =
                    new SelectorLocation(
                            mapper.getColumnName(
                                    documentEntityId, "System.FileDocument", ConnectionBusConstants.ID));

            final SelectColumnGroup selectColumnGroup = new SelectColumnGroup();
            selectColumnGroup.add(fileDocumentIdColumnLocation);
            // The group renders the ID column followed by this value with a BITAND operator, so
            // each row receives its ID AND-ed with the mask.
            final ValueInt mask = new ValueInt(281474976710655L);
            mask.setOperatorType(SelectColumn.OperatorType.BITAND);
            selectColumnGroup.add(mask);

            updateFileDocumentQuery.addTerm(fileNameColumn, selectColumnGroup);
        }

        String updateFileDocumentQueryString = queryRenderer.render(updateFileDocumentQuery).toString();
        commands.add(new SqlCommandImpl(updateFileDocumentQueryString));

        final SelectQuery selectMaximumFileDocumentValueQuery = new SelectQuery();

        selectMaximumFileDocumentValueQuery.setFrom(new FromClause(new FromLocation(table)));

        final SelectColumns selectColumns =
                new SelectColumns(
                    new AggregateExpr(
                        AggregateFunction.MAX,
                        fileDocumentIdColumnLocation));
        selectMaximumFileDocumentValueQuery.setSelectColumns(selectColumns);

        final String query = queryRenderer.render(selectMaximumFileDocumentValueQuery).toString();
        // This MAX query runs immediately through the DDL renderer, against the table as it is
        // while commands are being built; the UPDATE above is only queued in the list. Casting to
        // Number accepts whatever numeric type comes back.
        final Number res = (Number) this.ddlRenderer.executeQuery(query);

        // MAX over an empty table yields null, and then no sequence commands are added.
        if (res != null) {
            addUpdateSequenceCommands(commands, res.longValue(), metaFileDocument);

            String sqFileDocumentId =
                mapper.getSequenceName(
                    table,
                    fileNameColumn);
            // With a maximum of 41, the sequence gets 42 and 41 as its two numeric values; the
            // first argument stays null.
            Sequence sequence =
                new Sequence(
                    null, sqFileDocumentId, res.longValue() + 1L, res.longValue());

            // The DDL renderer appends its alter commands to the same list, after the sequence
            // table update.
            ddlRenderer.renderAlterSequence(commands, sequence);
        }
    }

    /**
     * Adds an UPDATE on the mapping sequence table that sets the current value column to res. It
     * only touches the row whose attribute id equals the string form of the __FileName__
     * attribute's model GUID.
     */
    private void addUpdateSequenceCommands(
            final List<SQLCommand> commands, final long res, final IMetaObject metaFileDocument) {
        final MappingConstants mappingConstants = new MappingConstants(mapper);

        final String fileName =
                metaFileDocument.getMetaPrimitive("__FileName__").getModelGUID().toString();

        final UpdateQuery updateQuery = new UpdateQuery(new FromLocation(mappingConstants.getSequence()));

        updateQuery.addUpdateTerm(
            new UpdateTerm(
                new SelectorLocation(mappingConstants.getSequenceCurrentValue()),
                new ValueInt(res)));

        final WhereClause whereClause = new WhereClause();

        final WhereTerm whereTerm = new WhereTerm();

        whereTerm.setLeftElementField(
            new SelectorLocation(
                mappingConstants.getSequenceAttributeId()));

        whereTerm.setRightElementField(new ValueString(fileName));

        whereClause.addItem(whereTerm);
        updateQuery.setWhereClause(whereClause);

        commands.add(new SqlCommandImpl(queryRenderer.render(updateQuery)));
    }
}
