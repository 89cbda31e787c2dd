/*
 * Models a database table as name-keyed, insertion-ordered maps of columns, indices and unique
 * constraints, plus an optional primary key and the names of the owner, changed-by, created-date
 * and changed-date columns. Those special columns are resolved by name on each call. clone builds
 * a copy whose columns, primary key and indices point at the cloned columns rather than the
 * original ones, so the copy can be altered without touching the source table's columns.
 */
package com.dravivo.connectionbus.modelsynchronization.changeinfo.databaserepresentation;

import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.WhiteSpaceUtil;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a table in a database.
 */
public class Table implements Cloneable {

    private String tableName;
    private PrimaryKey primaryKey;

    /**
     * LinkedHashMap keeps insertion order, which fixes the order returned by the getters and used
     * by toString; adding a second entry under an existing name replaces the first entry's value
     * but keeps its position.
     */
    private Map<String, TableUniqueConstraint> uniqueConstraints = new LinkedHashMap<>();
    private Map<String, Column> columns = new LinkedHashMap<>();
    private Map<String, Index> indices = new LinkedHashMap<>();
    private String ownerColumnName;
    private String changedByColumnName;
    private String createdDateColumnName;
    private String changedDateColumnName;
    /**
     * Set once from the constructor's name; setTableName does not change it, so after a rename it
     * still holds the name the table was created with.
     */
    private String originalTableName;
    private boolean remotePrimaryKeyTable;

    /**
     * @param tableName the name of the database table.
     */
    public Table(String tableName) {
        this.tableName = tableName;
        this.originalTableName = this.tableName;
    }

    /**
     * @param tableName the name of the database table.
     * @param ownerColumnName the name of the owner column.
     * @param changedByColumnName the name of the changed-by column.
     * @param createdDateColumnName the name of the created-date column.
     * @param changedDateColumnName the name of the changed-date column.
     * @param remotePrimaryKeyTable whether this is a remote primary key table.
     */
    public Table(String tableName, String ownerColumnName, String changedByColumnName,
                 String createdDateColumnName, String changedDateColumnName, boolean remotePrimaryKeyTable) {
        this(tableName);
        this.ownerColumnName = ownerColumnName;
        this.changedByColumnName = changedByColumnName;
        this.createdDateColumnName = createdDateColumnName;
        this.changedDateColumnName = changedDateColumnName;
        this.remotePrimaryKeyTable = remotePrimaryKeyTable;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void addColumn(Column column) {
        columns.put(column.getColumnName(), column);
    }

    public void removeColumn(Column column) {
        columns.remove(column.getColumnName());
    }

    /**
     * Returns a live view of the map's values; after changeColumnName replaces the map, a view
     * obtained earlier no longer reflects this table.
     */
    public Collection<Column> getColumns() {
        return columns.values();
    }

    public Column getColumn(String columnName) {
        return columns.get(columnName);
    }

    public Collection<Index> getIndices() {
        return indices.values();
    }

    public Table addIndex(Index index) {
        indices.put(index.getName(), index);
        return this;
    }

    public void removeIndex(Index index) {
        indices.remove(index.getName());
    }

    public void setPrimaryKey(PrimaryKey primaryKey) {
        this.primaryKey = primaryKey;
    }

    public PrimaryKey getPrimaryKey() {
        return primaryKey;
    }

    public void addUniqueConstraint(TableUniqueConstraint uniqueConstraint) {
        uniqueConstraints.put(uniqueConstraint.name(), uniqueConstraint);
    }

    public void addUniqueConstraints(List<TableUniqueConstraint> uniqueConstraints) {
        uniqueConstraints.forEach(this::addUniqueConstraint);
    }

    public TableUniqueConstraint getUniqueConstraint(String constraintName) {
        return uniqueConstraints.get(constraintName);
    }

    public Collection<TableUniqueConstraint> getUniqueConstraints() {
        return uniqueConstraints.values();
    }

    public void removeUniqueConstraint(String uniqueConstraintName) {
        uniqueConstraints.remove(uniqueConstraintName);
    }

    /**
     * The rename must happen before the rebuild, because addColumn takes the key from
     * getColumnName. Example: columns A, B, C with B renamed to X become A, X, C, in that order.
     * If newName equals another column's name, only the later of the two remains, at the earlier
     * one's position.
     */
    public void changeColumnName(Column column, String newName) {
        // Rebuild the map so the renamed column is keyed by its new name while
        // the iteration order of the columns is retained.
        column.setColumnName(newName);
        Map<String, Column> oldColumns = columns;
        columns = new LinkedHashMap<>(oldColumns.size());
        for (Column old : oldColumns.values()) {
            addColumn(old);
        }
    }

    /**
     * Returns null when no column is stored under the configured name.
     */
    public Column getOwnerColumn() {
        return getColumn(ownerColumnName);
    }

    public Column getChangedByColumn() {
        return getColumn(changedByColumnName);
    }

    public Column getChangedDateColumn() {
        return getColumn(changedDateColumnName);
    }

    public Column getCreatedDateColumn() {
        return getColumn(createdDateColumnName);
    }

    public String getOriginalTableName() {
        return originalTableName;
    }

    public boolean isRemotePrimaryKeyTable() {
        return remotePrimaryKeyTable;
    }

    @Override
    public String toString() {
        return toString(0);
    }

    /**
     * The header and table name share the given indent, and columns, indices and the primary key
     * are rendered at that same depth; only the unique constraints, printed through their plain
     * toString, are pushed one tab deeper.
     */
    public String toString(int space) {
        StringBuilder text = new StringBuilder();
        WhiteSpaceUtil.addTabs(text, space).append("TABLE");
        WhiteSpaceUtil.addNewLineWithTabs(text, space).append("table name: ").append(getTableName());
        WhiteSpaceUtil.addNewLine(text);
        for (Column column : getColumns()) {
            text.append(column.toString(space));
            WhiteSpaceUtil.addNewLine(text);
        }
        for (Index index : getIndices()) {
            text.append(index.toString(space));
            WhiteSpaceUtil.addNewLine(text);
        }
        PrimaryKey primaryKey = getPrimaryKey();
        if (primaryKey != null) {
            text.append(primaryKey.toString(space));
        }
        WhiteSpaceUtil.addNewLine(text);
        space += 1;
        for (TableUniqueConstraint uniqueConstraint : getUniqueConstraints()) {
            WhiteSpaceUtil.addTabs(text, space).append(uniqueConstraint.toString());
            WhiteSpaceUtil.addNewLine(text);
        }
        return text.toString();
    }

    /**
     * Object.clone first copies every field, so the name strings, flags and originalTableName
     * carry over; the maps and the primary key are then replaced, so the clone shares no Column,
     * Index or PrimaryKey object with the source.
     */
    @Override
    public Table clone() {
        final Table clone;
        try {
            clone = (Table) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.getLocalizedMessage());
        }

        clone.tableName = this.tableName;
        // Columns are cloned first because the primary key and cloneIndex look up the cloned
        // columns by name in the clone's map.
        clone.columns = new LinkedHashMap<>(this.columns.size());
        for (Column oldColumn : this.columns.values()) {
            clone.addColumn(oldColumn.clone().setTable(clone));
        }

        // A table without a primary key keeps a null primary key in the clone.
        if (this.primaryKey != null) {
            PrimaryKey clonedPrimaryKey = new PrimaryKey();
            for (Column originalColumn : this.primaryKey.getColumns()) {
                // Each key column is resolved by name in the clone, so the new primary key refers
                // to cloned columns; a name missing from the map yields null.
                clonedPrimaryKey.addColumn(clone.getColumn(originalColumn.getColumnName()));
            }
            clone.primaryKey = clonedPrimaryKey;
            if (this.primaryKey.getIndex() != null) {
                clonedPrimaryKey.setIndex(cloneIndex(clone, this.primaryKey.getIndex()));
            }
        }

        clone.uniqueConstraints = new LinkedHashMap<>(this.uniqueConstraints.size());
        for (TableUniqueConstraint uniqueConstraint : this.uniqueConstraints.values()) {
            // Each constraint goes through its copy method with its own name, table and columns,
            // and the results fill a fresh map in the same order.
            clone.addUniqueConstraint(uniqueConstraint.copy(uniqueConstraint.name(), uniqueConstraint.table(), uniqueConstraint.columns()));
        }

        clone.indices = new LinkedHashMap<>();
        for (Index index : this.indices.values()) {
            clone.addIndex(cloneIndex(clone, index));
        }
        return clone;
    }

    /**
     * Builds a new Index for the given table with the same name and the same index columns in the
     * same order and sort direction, each one pointing at the column of that name in the given
     * table, or at null if the table has no such column.
     */
    private Index cloneIndex(Table table, Index index) {
        Index clone = new Index(table, index.getName());
        for (IndexColumn indexColumn : index.getColumns()) {
            Column clonedColumn = table.getColumn(indexColumn.getColumn().getColumnName());
            clone.addColumn(new IndexColumn(clonedColumn, indexColumn.getSortDirection()));
        }
        return clone;
    }
}
