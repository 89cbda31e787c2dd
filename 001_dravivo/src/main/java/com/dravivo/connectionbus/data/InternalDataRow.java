/*
 * Holds one row of an InternalDataTable as an Object array indexed by column, with optional
 * per-column read and write rights. Column positions, names and count come from the owning table's
 * schema, which is looked up on each call. Values can be read by index or by name. Reading a
 * column whose read right is false throws SecurityRuntimeException unless the context is sudo;
 * writes do not check rights. Cells, the specific table name lookup and toString all work on the
 * same arrays.
 */
package com.dravivo.connectionbus.data;

import com.dravivo.basis.connectionbus.data.DataRow;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaObjectAccess;
import com.dravivo.core.objectmanagement.SecurityRuntimeException;
import com.dravivo.shared.util.StringUtils;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataColumnSchema;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Data row, see related interface {@link DataRow}
 */
public class InternalDataRow implements DataRow {

    private Object[] columns;
    private InternalDataTable table;

    /**
     * Null means no rights are tracked, so every column counts as readable and writable. Once
     * allocated, the array is as long as the column count at that moment.
     */
    private boolean[] readAccess;
    private boolean[] writeAccess;
    private boolean isSecuritySet;
    private boolean isAggregateRow;

    private List<IMetaObjectAccess> metaObjectAccessList;

    /**
     * Sized to the schema's column count at creation. Columns added to the schema later are
     * handled by setValue growing the array and by reads returning null past its end.
     */
    protected InternalDataRow(InternalDataTable dataTable) {
        this.table = dataTable;
        this.columns = new Object[getSchema().getColumnCount()];
    }

    /**
     * Looks the name up under the specific table name, so a row whose submetaobjectname column is
     * set resolves names for that sub object.
     */
    public int getColumnIndex(String colName) {

        int index = getSchema().getColumnIndex(getSpecificTableName(), colName);
        if (index == -1) {
            throw new IllegalArgumentException("DataTableSchema doesn't have columnName '" + colName + "'.");
        }

        return index;
    }

    public boolean hasReadAccess(int index) {
        return readAccess == null || readAccess[index];
    }

    public boolean hasWriteAccess(int index) {
        return writeAccess == null || writeAccess[index];
    }

    /**
     * The returned cell reads the values and rights when its methods are called, not when it is
     * created, so later writes to this row show through it.
     */
    public InternalDataRowCell getCell(InternalDataColumnSchema schema) {
        final int index = schema.getIndex();
        return new InternalDataRowCell() {
            @Override
            public Object value() {
                return columns[index];
            }

            @Override
            public boolean readAccess() {
                return hasReadAccess(index);
            }

            @Override
            public boolean writeAccess() {
                return hasWriteAccess(index);
            }
        };
    }

    /**
     * Rights are copied only when this row already tracks them; on a row without rights the cell's
     * flags are dropped and the row stays unrestricted.
     */
    public void setCell(InternalDataColumnSchema schema, InternalDataRowCell cell) {
        int index = schema.getIndex();
        setValue(index, cell.value());
        if (this.readAccess != null) {
            setAccess(index, cell.readAccess(), cell.writeAccess());
        }
    }

    public void setValue(InternalDataColumnSchema schema, Object value) {
        setValue(schema.getIndex(), value);
    }

    public void setValue(String columnName, Object value) {
        setValue(getSchema().getColumnIndex(columnName), value);
    }

    /**
     * For example, take a row created when the schema had 3 columns, with the schema now at 5.
     * setValue(4) grows the array to length 5, while setValue(5) throws.
     */
    public void setValue(int index, Object value) {
        if (index >= getSchema().getColumnCount())
            throw new IndexOutOfBoundsException("Column index out of range [" + index + "/" + getSchema().getColumnCount() + "]");
        if (index >= columns.length)
            increaseList(index + 1);

        this.columns[index] = value;
    }

    /**
     * The first call allocates both arrays with every entry false. After it, only the columns
     * given rights here stay readable to contexts that are not sudo.
     */
    public void setAccess(int index, boolean read, boolean write) {

        int size = getSchema().getColumnCount();
        if (this.readAccess == null) {
            this.readAccess = new boolean[size];
        }

        if (this.writeAccess == null) {
            this.writeAccess = new boolean[size];
        }

        this.readAccess[index] = read;
        this.writeAccess[index] = write;
    }

    /**
     * Grows the rights arrays together with the values so all three keep the same length.
     */
    private void increaseList(int size) {

        columns = Arrays.copyOf(columns, size);

        if (readAccess != null) {
            readAccess = Arrays.copyOf(readAccess, size);
        }

        if (writeAccess != null) {
            writeAccess = Arrays.copyOf(writeAccess, size);
        }
    }

    public <T> T getValue(IContext context, IDataColumnSchema columnSchema) {
        return getValue(context, columnSchema.getIndex());
    }

    @Override
    public <T> T getValue(IContext ctx, String colName) {

        int colIndex = getColumnIndex(colName);
        // Rights are checked before the array length here, whereas the index overload checks the
        // length first.
        if (readAccess != null && !readAccess[colIndex] && (ctx == null || !ctx.isSudo())) {
            throw new SecurityRuntimeException("Read access denied for DataRow column " + colName);
        }
        if (colIndex >= columns.length) {
            return null;
        }
        @SuppressWarnings("unchecked")
        T ret = (T) columns[colIndex];

        return ret;
    }

    /**
     * Checks the range first, then returns null for columns past the array end, then enforces read
     * rights. The error names the column, or gives the bare index when the column has no name.
     */
    @Override
    public <T> T getValue(IContext ctx, int index) {
        if (index >= getSchema().getColumnCount())
            throw new IndexOutOfBoundsException("Column index out of range [" + index + "/" + getSchema().getColumnCount() + "]");

        if (index >= columns.length) {
            return null;
        }

        if (readAccess != null && !readAccess[index] && (ctx == null || !ctx.isSudo())) {
            String columnName = getSchema().getColumnSchema(index).getName();
            throw new SecurityRuntimeException("Read access denied for DataRow column " + (columnName == null ? Integer.valueOf(index) : ("'" + columnName + "' (" + index + ")")));
        }

        @SuppressWarnings("unchecked")
        T ret = (T) this.columns[index];

        return ret;
    }

    /**
     * Accepts both the bare name and the name qualified with the specific table name, as in
     * "order.id" for table "order".
     */
    public boolean hasColumn(String columnName) {
        return getSchema().hasColumn(columnName) || getSchema().hasColumn(getSpecificTableName() + '.' + columnName);
    }

    /**
     * Get the primary key value, if available.
     */
    @Override
    public <T> T getPrimaryKeyValue() {
        // Yields null when the schema has no primary key or the key column lies past the array
        // end.
        InternalDataColumnSchema pkSchema = getSchema().getPrimaryKey();
        @SuppressWarnings("unchecked")
        T primaryKey = (T) (pkSchema == null || pkSchema.getIndex() >= columns.length ? null : columns[pkSchema.getIndex()]);
        return primaryKey;
    }

    public Object[] getColumnsRaw() {
        return this.columns;
    }

    @Override
    public InternalDataTableSchema getSchema() {
        return this.table.getSchema();
    }

    @Override
    public InternalDataTable getDataTable() {
        return this.table;
    }

    void setDataTable(InternalDataTable table) {
        this.table = table;
    }

    /**
     * Hash and equality use the column values only; the table, the schema and the rights are
     * ignored.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Arrays.hashCode(columns);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        InternalDataRow other = (InternalDataRow) obj;
        if (!Arrays.equals(columns, other.columns))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return toString(0);
    }

    /**
     * Each column gives one line such as "2: [rw] 42". Brackets hold spaces when no rights are
     * tracked, null values show as "NULL", and nested tables are printed at the next indentation
     * level.
     */
    public String toString(int level) {
        final StringBuilder builder = new StringBuilder();

        for (int i = 0, size = getSchema().getColumnCount(); i < size; i++) {
            if (i != 0) {
                builder.append(System.lineSeparator());
            }

            final Object val = (i >= columns.length) ? null : columns[i];

            builder.append(InternalDataTableSchema.getTabs(level))
                    .append((i + 1))
                    .append(": ");

            writeRights(builder, i);

            builder.append(' ');
            if (val == null) {
                builder.append("NULL");
            } else if (val instanceof InternalDataTable) {
                builder.append(((InternalDataTable) val).toString(level + 1));
            } else {
                builder.append(val.toString());
            }
        }

        return builder.toString();
    }

    private void writeRights(final StringBuilder builder, int i) {
        builder.append('[');
        if (readAccess != null && i < readAccess.length)
            builder.append(readAccess[i] ? 'r' : '-');
        else
            builder.append(' ');

        if (writeAccess != null && i < writeAccess.length)
            builder.append(writeAccess[i] ? 'w' : '-');
        else
            builder.append(' ');

        builder.append(']');
    }

    /**
     * A non-empty value in the row's submetaobjectname column overrides the schema name; a null or
     * empty value falls back to it.
     */
    public final String getSpecificTableName() {
        InternalDataColumnSchema objectNameColumn = getSchema().getColumnSchema("submetaobjectname");
        if (objectNameColumn != null) {
            String specificName = (String) columns[objectNameColumn.getIndex()];
            if (StringUtils.isNotEmpty(specificName))
                return specificName;
        }

        return getSchema().getName();
    }

    /**
     * Returns null when no list is set; otherwise returns a new list with the runtime form of each
     * entry, in the same order.
     */
    public List<com.dravivo.systemwideinterfaces.core.meta.IMetaObjectAccess> getMetaObjectAccessList() {
        if (metaObjectAccessList == null) {
            return null;
        }

        List<com.dravivo.systemwideinterfaces.core.meta.IMetaObjectAccess> ret = new ArrayList<>(
                metaObjectAccessList.size());

        for (IMetaObjectAccess access : metaObjectAccessList) {
            ret.add(access.runtimeMetaObjectAccess());
        }

        return ret;
    }

    public List<IMetaObjectAccess> getNewMetaObjectAccessList() {
        return metaObjectAccessList;
    }

    public void setMetaObjectAccessList(List<IMetaObjectAccess> metaObjectAccessList) {
        this.metaObjectAccessList = metaObjectAccessList;
    }

    public final boolean isSecuritySet() {
        return isSecuritySet;
    }

    public final void setSecuritySet(boolean isSecuritySet) {
        this.isSecuritySet = isSecuritySet;
    }

    public final boolean isAggregateRow() {
        return isAggregateRow;
    }

    public final void setAggregateRow(boolean isAggregateRow) {
        this.isAggregateRow = isAggregateRow;
    }


    /**
     * Passes a null context, so a column whose read right is false throws here regardless of the
     * caller's own context.
     */
    public Object apply(int columnIndex) {
        return DataUtils.convertToRowValue(getValue(null, columnIndex));
    }

    public Object apply(String attributeName) {
        return DataUtils.convertToRowValue(getValue(null, attributeName));
    }

    public String entityName() {
        return getSpecificTableName();
    }
}
