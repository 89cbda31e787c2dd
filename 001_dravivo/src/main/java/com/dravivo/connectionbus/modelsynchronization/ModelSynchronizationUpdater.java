/*
 * Decides which SQL a model synchronization needs and packages it as a
 * ModelSynchronizationInformation. analyzeAndRender runs a DatabaseAnalyzer pass and optionally
 * checks existing data against the unique constraints that pass would create. It then returns
 * either the pending migration commands, marked not ready, or the rendered model changes plus
 * version bookkeeping, marked ready. The uniqueness check builds a grouped COUNT query for each
 * constrained column, renders it with the datastore's renderer and runs it on a JDBC connection of
 * its own. UniquenessSyncMode chooses whether violations are skipped, logged or thrown.
 */
package com.dravivo.connectionbus.modelsynchronization;

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand;
import com.dravivo.basis.connectionbus.requests.AggregateFunction;
import com.dravivo.connectionbus.ConnectionBusImpl;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.Version;
import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore;
import com.dravivo.connectionbus.connections.jdbc.rendering.IOqlRenderer;
import com.dravivo.connectionbus.modelsynchronization.analysis.DatabaseAnalyzer;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingModel;
import com.dravivo.connectionbus.modelsynchronization.analysis.mapping.MappingUpdater;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.ColumnChangeInfo;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.DatabaseChangeInfo;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.DatabaseSyncVersionInfo;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.TableChangeInfo;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.Column;
import com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation.TableUniqueConstraint;
import com.dravivo.connectionbus.modelsynchronization.migration.PreanalysisPhaseMigrationHelper;
import com.dravivo.connectionbus.modelsynchronization.renderers.ChangeRenderer;
import com.dravivo.connectionbus.retrieve.query.oql.AggregateExpr;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SubQuery;
import com.dravivo.connectionbus.retrieve.query.oql.ValueInt;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;
import com.dravivo.datastorage.model.Model;
import com.dravivo.logging.ILogManager;
import com.dravivo.logging.ILogNode;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ModelSynchronizationUpdater {
    private final JdbcDataStore datastore;
    private final IOqlRenderer oqlRenderer;
    private final ChangeRenderer changeRenderer;

    private final Model model;

    private final ILogManager logManager;
    /**
     * All messages go to the "ConnectionBus" log node.
     */
    private final ILogNode logger;

    private final UniquenessSyncMode uniquenessSyncMode;

    /**
     * DEFAULT skips the uniqueness check entirely. DIAGNOSE_UNIQUENESS logs violations, and
     * ENFORCE_UNIQUENESS throws on them.
     */
    public enum UniquenessSyncMode {
        DEFAULT,
        DIAGNOSE_UNIQUENESS,
        ENFORCE_UNIQUENESS;

        public boolean isDisabled() {
            return this == DEFAULT;
        }

        /**
         * True for both DIAGNOSE_UNIQUENESS and ENFORCE_UNIQUENESS.
         */
        public boolean isEnabled() {
            return !isDisabled();
        }

        public boolean isDiagnoseUniqueness() {
            return this == DIAGNOSE_UNIQUENESS;
        }

        public boolean isEnforceUniqueness() {
            return this == ENFORCE_UNIQUENESS;
        }
    }

    public ModelSynchronizationUpdater(
            JdbcDataStore datastore,
            ILogManager logManager,
            Model model,
            UniquenessSyncMode uniquenessSyncMode
    ) {
        this.datastore = datastore;
        this.oqlRenderer = datastore.getQueryRenderer();
        this.changeRenderer = new ChangeRenderer(this.datastore);
        this.model = model;
        this.logManager = logManager;
        this.logger = this.logManager.getLogNode("ConnectionBus");
        this.uniquenessSyncMode = uniquenessSyncMode;
    }

    /**
     * getMappingModel receives the flag that decides how the mapping model is built. The first
     * pass passes isEnabled(), and a diagnose-mode second pass passes false.
     */
    public ModelSynchronizationInformation analyzeAndRender(
            Function<Boolean, MappingModel> getMappingModel,
            boolean versionDigestEnabled
    ) {
        List<SQLCommand> commands = new ArrayList<>();

        // This stays true unless migration commands were found.
        boolean ready = true;
        int reason;

        // This pass fills commands only with migration commands. Model changes are rendered later,
        // from the returned change info.
        DatabaseChangeInfo databaseChangeInformation = analyzeAndFillMigrationCommands(
                commands,
                () -> getMappingModel.apply(uniquenessSyncMode.isEnabled()),
                versionDigestEnabled
        );

        // Runs before any return path, so in ENFORCE_UNIQUENESS mode a violation aborts even when
        // migration commands are pending.
        validateConstraints(databaseChangeInformation);

        // Pending migrations take precedence: only they are returned, no model changes are
        // rendered, and the result is not ready.
        if (commands.size() > 0) {
            reason = ModelSynchronizationInformation.MIGRATION_UPDATE;
            ready = false;
        } else {

            Optional<Version> latestVersion = databaseChangeInformation.databaseSyncVersionInfoAsJava()
                    .map(DatabaseSyncVersionInfo::version);
            // A recorded version below 3.0, such as 2.9, aborts. A database with no recorded
            // version passes.
            if (
                    latestVersion.isPresent() &&
                    latestVersion.get().compareTo(Version.parse("3.0")) < 0
            ) {
                throw new ConnectionBusRuntimeException("Unsupported database version '" + latestVersion.get() + "'");
            }

            // Diagnose mode only reports violations, so the changes are re-analysed with the model
            // obtained as in DEFAULT mode, and its migration commands are discarded.
            if (uniquenessSyncMode.isDiagnoseUniqueness()) {
                databaseChangeInformation = analyzeAndFillMigrationCommands(
                        new ArrayList<>(),
                        () -> getMappingModel.apply(false),
                        versionDigestEnabled
                );
            }

            commands.addAll(changeRenderer.getSqlCommands(databaseChangeInformation));

            reason = ModelSynchronizationInformation.DOMAIN_MODEL_UPDATE;

            // Version rows are written only when there is something to apply.
            if (commands.size() > 0) {
                MappingUpdater updater = new MappingUpdater(this.datastore);
                // With no version recorded a version row is inserted, which also records the
                // preanalysis migration version; otherwise the existing row is updated.
                if (!latestVersion.isPresent()) {
                    updater.addInsertVersionCommands(
                            commands,
                            ConnectionBusImpl.VERSION,
                            new Date(),
                            PreanalysisPhaseMigrationHelper.VERSION()
                    );
                } else {
                    updater.addUpdateVersionCommands(commands, ConnectionBusImpl.VERSION, new Date());
                }
            }
        }

        ModelSynchronizationInformation information = new ModelSynchronizationInformation(commands, oqlRenderer,
                this.datastore.getConnectionManager());
        information.setReason(reason);
        // Ready is false only in the migration branch.
        if (ready) {
            information.setReady();
        }

        return information;
    }

    private DatabaseChangeInfo analyzeAndFillMigrationCommands(
            List<SQLCommand> commands, Supplier<MappingModel> getMappingModel, boolean versionDigestEnabled) {
        // A new analyzer is built for each call, so the two passes in analyzeAndRender share no
        // analyzer state.
        DatabaseAnalyzer dba = new DatabaseAnalyzer(datastore, logManager);

        return dba.analyzeAndFillMigrationCommands(commands, getMappingModel, versionDigestEnabled);
    }

    /**
     * Every violating column is collected before deciding, so the message lists all of them rather
     * than only the first.
     */
    void validateConstraints(DatabaseChangeInfo databaseChangeInformation) {
        if (uniquenessSyncMode.isDisabled()) {
            return;
        }
        logger.info("Starting uniqueness constraint violation diagnostics...");

        List<Column> violatingColumns = analyzeConstraints(databaseChangeInformation);
        if (!violatingColumns.isEmpty()) {
            String exceptionMessage = buildExceptionMessage(
                    violatingColumns.stream().map(this::renderModelInfo).collect(Collectors.toList())
            );

            // In diagnose mode the message is only logged as an error, and the analysis continues.
            if (uniquenessSyncMode.isEnforceUniqueness()) {
                throw new ConnectionBusRuntimeException(exceptionMessage);
            }
            logger.error(exceptionMessage);
        } else {
            logger.info("Uniqueness constraint violation diagnostics has been successfully finished. " +
                    "No violations are found.");
        }
    }

    /**
     * Translates a database column back to model names. The result reads "entity: X, attribute: Y"
     * when X is an entity type, and "association: X, column: Y" otherwise.
     */
    private String renderModelInfo(Column javaColumn) {
        String objectName = datastore.getMapper().getModelObjectName(javaColumn.getTable().getTableName());
        String columnName = datastore.getMapper().getModelColumnName(javaColumn.getTable().getTableName(), javaColumn.getColumnName());
        if (columnName == null) {
            // An unmapped column stops the diagnostics, because the message could not name it.
            throw new ConnectionBusRuntimeException("Could not resolve column '" + javaColumn + "'");
        }

        boolean isEntity = model.entityTypesByName().contains(objectName);
        StringBuilder stringBuilder = new StringBuilder(isEntity ? "entity" : "association");
        stringBuilder.append(": ").append(objectName).append(", ");
        stringBuilder.append(isEntity ? "attribute" : "column");
        stringBuilder.append(": ").append(columnName);
        return stringBuilder.toString();
    }

    /**
     * This appends "s" only for two or more violations, and joins the entries with "; ".
     */
    private String buildExceptionMessage(List<String> violationsMessages) {
        StringBuilder builder = new StringBuilder("Detected unique constraint violation");
        builder.append(violationsMessages.size() > 1 ? "s" : "");
        builder.append(" [");
        builder.append(String.join("; ", violationsMessages)).append("]");
        builder.append(" For more information on migration, please refer to the Dravivo Uniqueness Constraint " +
                "Migration guide at https://docs.dravivo.com/refguide/uniqueness-constraint-migration.");
        return builder.toString();
    }

    /**
     * Only tables that already exist in the database and are not remote-primary-key tables are
     * checked, since only they can hold data. Each column of a constraint is checked on its own,
     * and a column in several constraints can appear more than once in the result.
     */
    List<Column> analyzeConstraints(DatabaseChangeInfo databaseChangeInformation) {
        // An empty change set skips the stream and avoids any query.
        if (databaseChangeInformation.tableChangeInfos().isEmpty()) {
            return Collections.emptyList();
        }
        return databaseChangeInformation
                .tableChangeInfosAsJava().stream()
                .filter(TableChangeInfo::dbTableExists)
                .filter(tableChangeInfo -> !tableChangeInfo.getDbTable().isRemotePrimaryKeyTable())
                .flatMap(
                        tableChangeInfo -> tableChangeInfo.getUniqueConstraintsToCreate()
                                .stream().map(constraint -> new AbstractMap.SimpleEntry<>(tableChangeInfo, constraint))
                )
                .flatMap(this::validateConstraint)
                .collect(Collectors.toList());
    }

    /**
     * Each column produces at most one entry, via the Optional result of validate.
     */
    Stream<Column> validateConstraint(AbstractMap.SimpleEntry<TableChangeInfo, TableUniqueConstraint> entry) {
        TableChangeInfo tableChangeInfo = entry.getKey();
        return entry.getValue().asJavaColumns()
                .stream()
                .map(column -> validate(tableChangeInfo, column))
                .flatMap(this::streamOfOptional);
    }

    private <T> Stream<T> streamOfOptional(Optional<T> optional) {
        return optional.map(Stream::of).orElseGet(Stream::empty);
    }

    /**
     * Returns the column when the database already holds duplicate values for it. This runs one
     * query per call.
     */
    private Optional<Column> validate(TableChangeInfo tableChangeInfo, Column javaColumn) {
        // A column that is still to be created has no data to check.
        if (shouldCreateColumn(tableChangeInfo, javaColumn.getColumnName())) {
            return Optional.empty();
        }
        // This resolves the column as it exists now in the database. For example, if a rename is
        // pending, the query must use the old name.
        Column javaDbColumn = lookupDbColumn(tableChangeInfo, javaColumn.getColumnName());

        String tableName = javaDbColumn.getTable().getTableName();
        String columnName = javaDbColumn.getColumnName();
        SelectQuery validationQuery = createValidationQuery(tableName, columnName);
        String sqlQuery = datastore.getQueryRenderer().render(validationQuery).toString();

        long count = executeValidationQuery(sqlQuery);
        String modelInfo = renderModelInfo(javaColumn);
        String logMessage = String.format("Detected %d uniqueness constraint violations for [%s]", count, modelInfo);
        // Counts are logged at info level only in diagnose mode. In enforce mode they go to trace,
        // and the thrown message carries the result.
        if (uniquenessSyncMode.isDiagnoseUniqueness()) {
            logger.info(logMessage);
        } else {
            logger.trace(logMessage);
        }
        if (count > 0) {
            return Optional.of(javaColumn);
        }
        return Optional.empty();
    }

    /**
     * Opens a connection for each query, and try-with-resources closes it. SQLException is wrapped
     * in ConnectionBusRuntimeException.
     */
    long executeValidationQuery(String sqlQuery) {
        try (
                Connection connection = datastore.getConnection();
                Statement statement = connection.createStatement();
                ResultSet resultSet = statement.executeQuery(sqlQuery)
        ) {
            // The outer COUNT(*) has no GROUP BY, so it yields a single row, and its first column
            // is the count.
            resultSet.next();
            return resultSet.getLong(1);
        } catch (SQLException e) {
            throw new ConnectionBusRuntimeException(e);
        }
    }

    /**
     * True only when a change entry whose model column has this name is marked for creation.
     * Entries without a model column are ignored.
     */
    static boolean shouldCreateColumn(TableChangeInfo tableChangeInfo, String columnName) {
        return tableChangeInfo.getColumnChangeInfoCollection().stream()
                .filter(javaColumnChangeInfo -> javaColumnChangeInfo.getModelColumn() != null)
                .filter(javaColumnChangeInfo -> columnName
                        .equals(javaColumnChangeInfo.getModelColumn().getColumnName()))
                .filter(ColumnChangeInfo::shouldCreateColumn).findFirst().isPresent();
    }

    static Column lookupDbColumn(TableChangeInfo tableChangeInfo, String columnName) {
        for (ColumnChangeInfo columnChangeInfo : tableChangeInfo.getColumnChangeInfoCollection()) {
            // A pending rename maps the model name to the current database column.
            if (columnChangeInfo.shouldAlterColumnName() && Objects
                    .equals(columnChangeInfo.getModelColumn().getColumnName(), columnName)) {
                return columnChangeInfo.getDbColumn();
            }
        }
        // Without a rename, the model name is also the database column name.
        return tableChangeInfo.getDbTable().getColumn(columnName);
    }

    /**
     * Builds SELECT COUNT(*) FROM (SELECT c FROM t GROUP BY c HAVING COUNT(c) > 1) inner. The
     * result is the number of distinct duplicated values: for values a, a, b, c, c, c it is 2.
     */
    static SelectQuery createValidationQuery(String tableName, String columnName) {
        SelectQuery groupByQuery = new SelectQuery();
        groupByQuery.addFrom(tableName);
        SelectorLocation column = new SelectorLocation(columnName);
        groupByQuery.addSelectColumns(column);
        groupByQuery.setGroupColumns(new SelectColumns(column));
        // COUNT on the column ignores NULLs under standard SQL, so repeated NULLs never count as
        // duplicates.
        AggregateExpr count = new AggregateExpr(AggregateFunction.COUNT, column);
        groupByQuery.setHaving(
                new WhereClause(new WhereTerm(WhereTerm.WhereTermOperatorType.GREATER, count, new ValueInt(1L)))
        );

        SelectQuery countQuery = new SelectQuery();
        AggregateExpr countAll = new AggregateExpr(AggregateFunction.COUNT, new SelectorLocation("*"));
        countQuery.addSelectColumns(countAll);
        // The derived table is given the alias "inner" because it is used as a subquery in FROM.
        countQuery.addFroms(new SubQuery(groupByQuery).setAlias("inner"));
        return countQuery;
    }

}
