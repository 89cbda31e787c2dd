/*
 * Holds the rows of a result bound to one schema, kept in insertion order in a list and, when the
 * schema has a primary key, also in a map from key value to row. Rows come in through addRow or
 * concat, which check the schema unless validation was switched off. The rowCounter field tracks
 * these additions, and getRowCount and the getRows view report it as the size. After loading,
 * mapId2Guid and mapOtherGuids rewrite numeric ids into identifiers created by the core, and
 * mapId2Guid rebuilds the key map. Store type, total row count and the keep-connection flag are
 * plain settings carried with the result.
 */
package com.dravivo.connectionbus.data;

import com.dravivo.basis.connectionbus.data.DataTable;
import com.dravivo.basis.connectionbus.requests.StoreType;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.core.internal.ICore;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataRow;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class InternalDataTable
  implements DataTable
{
  private final InternalDataTableSchema schema;
  /**
   * When false, addRow and concat accept rows or tables with any schema; setMustValidateSchema
   * turns it off.
   */
  private boolean mustValidateSchema = true;
  private final ArrayList<InternalDataRow> rows = new ArrayList();
  /**
   * Filled only when the schema has a primary key and the row's key value is non-null, so rows
   * with a null key are reachable by index but not by getRowOnPrimaryKey. mapId2Guid replaces the
   * whole map with one keyed by the identifiers' long values.
   */
  private Map<Object, InternalDataRow> rowsOnGuid = new HashMap();
  /**
   * Created lazily by getRows and reused afterwards, so every call returns the same view.
   */
  private List<InternalDataRow> publicDataRowsInterface;
  private StoreType storeType;
  /**
   * Set from outside; in this class it only adds the " from N" part in toString.
   */
  private long totalRowCount;
  private boolean keepConnection;
  /**
   * Counts rows added through addRow and concat and is reset only by the view's clear. getRowCount
   * and the view's size report this value, not rows.size().
   */
  private int rowCounter;

  public InternalDataTable(InternalDataTableSchema schema, StoreType storeType)
  {
    this.schema = schema;
    this.storeType = storeType;
  }

  public InternalDataTableSchema getSchema()
  {
    return this.schema;
  }

  /**
   * The new row is tied to this table but not stored; addRow must be called to add it.
   */
  public InternalDataRow createRow()
  {
    return new InternalDataRow(this);
  }

  public void addRow(InternalDataRow row)
  {
    if (row == null) {
      throw new IllegalArgumentException("Given DataRow shouldn't be null.");
    }
    InternalDataTableSchema rowSchema = row.getSchema();
    // Schemas are compared by identity here, so an equal but separate schema instance is rejected.
    // concat compares schemas with equals instead.
    if (this.mustValidateSchema && (rowSchema != this.schema)) {
      throw new ConnectionBusRuntimeException("DataTableSchema of the given row has to be the same DataTableSchema used for this data table");
    }

    this.rowCounter += 1;
    this.rows.add(row);
    // A later row with the same key value replaces the earlier one in the map, while both stay in
    // the list.
    if (this.schema.getPrimaryKey() != null) {
      Object primaryKeyValue = row.getPrimaryKeyValue();
      if (primaryKeyValue != null)
        this.rowsOnGuid.put(primaryKeyValue, row);
    }
  }

  public void concat(InternalDataTable otherDataTable)
  {
    if (otherDataTable == null) {
      throw new IllegalArgumentException("Given data table shouldn't be null.");
    }
    if ((this.mustValidateSchema) && 
      (!otherDataTable.getSchema().equals(getSchema()))) {
      throw new ConnectionBusRuntimeException("DataTableSchema of the given data table has to be the same DataTableSchema used for this data table");
    }

    // Every row of the other table is re-pointed to this table first, including rows that the key
    // branch below does not append.
    otherDataTable.rows.forEach(row -> row.setDataTable(InternalDataTable.this));
    if (this.schema.getPrimaryKey() != null) {
      // With a primary key, rows are taken from the other table's key map in its iteration order.
      // Only rows with a non-null key whose value is not already present are appended: with keys
      // {1,2} here and {2,3} there, only the row for 3 is added.
      for (Map.Entry oGuid : otherDataTable.rowsOnGuid.entrySet()) {
        if (!this.rowsOnGuid.containsKey(oGuid.getKey())) {
          InternalDataRow newRow = (InternalDataRow)oGuid.getValue();
          this.rowCounter += 1;
          this.rows.add(newRow);
          this.rowsOnGuid.put(oGuid.getKey(), newRow);
        }
      }
    } else {
      // Without a primary key every row is appended, duplicates included.
      this.rowCounter += otherDataTable.rows.size();
      this.rows.addAll(otherDataTable.rows);
      this.rowsOnGuid.putAll(otherDataTable.rowsOnGuid);
    }
  }

  public InternalDataRow getRowOnPrimaryKey(Object primaryKey)
  {
    // After mapId2Guid the map is keyed by Long values, so a lookup then needs a Long; an Integer
    // such as 5 does not equal Long 5 and finds nothing.
    return (InternalDataRow)this.rowsOnGuid.get(primaryKey);
  }

  public int getRowCount() {
    return this.rowCounter;
  }

  InternalDataRow get(int rowIndex) {
    return (InternalDataRow)this.rows.get(rowIndex);
  }

  /**
   * Returns a List view over the live row list. The add, remove, set and retain variants throw
   * UnsupportedOperationException, reads go straight to the backing list, and size and isEmpty use
   * rowCounter.
   */
  public List<InternalDataRow> getRows() {
    if (this.publicDataRowsInterface == null) {
      this.publicDataRowsInterface = new List<InternalDataRow>()
      {
        public boolean add(InternalDataRow e) {
          throw new UnsupportedOperationException();
        }

        public void add(int index, InternalDataRow element) {
          throw new UnsupportedOperationException();
        }

        public boolean addAll(Collection<? extends InternalDataRow> c) {
          throw new UnsupportedOperationException();
        }

        public boolean addAll(int index, Collection<? extends InternalDataRow> c)
        {
          throw new UnsupportedOperationException();
        }

        // The only mutator the view allows; it empties the list and the key map and resets the
        // counter so that size stays consistent.
        public void clear() {
          InternalDataTable.this.rows.clear();
          InternalDataTable.this.rowsOnGuid.clear();
          InternalDataTable.this.rowCounter = 0;
        }

        public boolean contains(Object o) {
          return InternalDataTable.this.rows.contains(o);
        }

        public boolean containsAll(Collection<?> c) {
          return InternalDataTable.this.rows.containsAll(c);
        }

        public InternalDataRow get(int index) {
          return InternalDataTable.this.get(index);
        }

        public int indexOf(Object o) {
          return InternalDataTable.this.rows.indexOf(o);
        }

        public boolean isEmpty() {
          return InternalDataTable.this.getRowCount() == 0;
        }

        // Delegates to the table's own iterator, whose remove throws
        // UnsupportedOperationException, so removal is refused here as well.
        public Iterator<InternalDataRow> iterator() {
          return new Iterator()
          {
            Iterator<IDataRow> mainIterator = InternalDataTable.this.iterator();

            public boolean hasNext() {
              return this.mainIterator.hasNext();
            }

            public InternalDataRow next() {
              return (InternalDataRow)this.mainIterator.next();
            }

            public void remove() {
              this.mainIterator.remove();
            }
          };
        }

        public int lastIndexOf(Object o)
        {
          return InternalDataTable.this.rows.lastIndexOf(o);
        }

        public ListIterator<InternalDataRow> listIterator() {
          return listIterator(0);
        }

        public ListIterator<InternalDataRow> listIterator(int index) {
          return new ReadOnlyListIterator(InternalDataTable.this.rows, index);
        }

        public boolean remove(Object o) {
          throw new UnsupportedOperationException();
        }

        public InternalDataRow remove(int index) {
          throw new UnsupportedOperationException();
        }

        public boolean removeAll(Collection<?> c) {
          throw new UnsupportedOperationException();
        }

        public boolean retainAll(Collection<?> c) {
          throw new UnsupportedOperationException();
        }

        public InternalDataRow set(int index, InternalDataRow element) {
          throw new UnsupportedOperationException();
        }

        public int size() {
          return InternalDataTable.this.getRowCount();
        }

        public List<InternalDataRow> subList(int fromIndex, int toIndex) {
          // The sublist is wrapped as unmodifiable but still reads through to the backing
          // ArrayList, which invalidates it after a structural change such as clear.
          return Collections.unmodifiableList(InternalDataTable.this.rows.subList(fromIndex, toIndex));
        }

        public Object[] toArray() {
          return InternalDataTable.this.rows.toArray();
        }

        public <T> T[] toArray(T[] a) {
          return InternalDataTable.this.rows.toArray(a);
        }
      };
    }

    return this.publicDataRowsInterface;
  }

  /**
   * Rewrites numeric values in every column flagged as primary key into identifiers built by
   * core.createDravivoIdentifier(long). Values that are already identifiers are kept, null is
   * skipped, and any other type throws ConnectionBusRuntimeException. The key map is rebuilt from
   * the schema's primary-key column only, keyed by each identifier's toLong(). Does nothing when
   * the schema has no primary key.
   */
  public void mapId2Guid(ICore core)
  {
    InternalDataColumnSchema primColSchema = this.schema.getPrimaryKey();
    if (primColSchema != null) {
      Map newRowsOnGuid = new HashMap();
      for (InternalDataColumnSchema colSchema : getSchema().getColumnSchemas()) {
        if (colSchema.isPrimaryKey())
        {
          int columnIndex = colSchema.getIndex();
          for (InternalDataRow row : this.rows) {
            IDravivoIdentifier guidFromInt = null;
            Object value = row.getValue(null, columnIndex);
            if ((value instanceof Number)) {
              guidFromInt = core.createDravivoIdentifier(((Number)value).longValue());
              row.setValue(columnIndex, guidFromInt);
            } else if ((value instanceof IDravivoIdentifier)) {
              guidFromInt = (IDravivoIdentifier)value;
            } else if (value != null) {
              throw new ConnectionBusRuntimeException("Converting data store id's to GUID's failed. Value is of unknown type: " + value);
            }

            if ((guidFromInt != null) && (primColSchema.getIndex() == colSchema.getIndex()))
              newRowsOnGuid.put(guidFromInt.toLong(), row);
          }
        }
      }
      // The new map is swapped in only after all rows are converted. If a row throws partway
      // through, the old map stays while the earlier rows have already been rewritten.
      this.rowsOnGuid = newRowsOnGuid;
    }
  }

  /**
   * Converts numeric values to identifiers in the System.owner and System.changedBy columns and in
   * every foreign-key column that names a meta object; all other columns are left as they are.
   */
  public void mapOtherGuids(ICore core)
  {
    for (InternalDataColumnSchema colSchema : getSchema().getColumnSchemas())
    {
      if ("System.owner".equals(colSchema.getName())) {
        mapOtherGuidColumn(core, colSchema);
        continue;
      }
      if ("System.changedBy".equals(colSchema.getName())) {
        mapOtherGuidColumn(core, colSchema);
        continue;
      }
      if ((!colSchema.isForeignKey()) || (colSchema.getMetaObjectName() == null))
        continue;
      mapOtherGuidColumn(core, colSchema);
    }
  }

  /**
   * Null and non-numeric values are left untouched, so columns that already hold identifiers pass
   * through unchanged.
   */
  private void mapOtherGuidColumn(ICore core, InternalDataColumnSchema colSchema)
  {
    boolean mappedToGuid = false;

    for (InternalDataRow row : this.rows) {
      Object value = row.getValue(null, colSchema);
      if ((value == null) || (!(value instanceof Number)))
        continue;
      if (!mappedToGuid)
        mappedToGuid = true;
      row.setValue(colSchema, core.createDravivoIdentifier(((Number)value).longValue()));
    }
  }

  /**
   * Built from the rows, the key map and the schema only, matching equals; store type, counters
   * and flags take no part.
   */
  public int hashCode()
  {
    int result = 1;
    result = 31 * result + (this.rows == null ? 0 : this.rows.hashCode());
    result = 31 * result + (this.rowsOnGuid == null ? 0 : this.rowsOnGuid.hashCode());
    result = 31 * result + (this.schema == null ? 0 : this.schema.hashCode());
    return result;
  }

  public boolean equals(Object obj)
  {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    InternalDataTable other = (InternalDataTable)obj;
    if (this.rows == null) {
      if (other.rows != null)
        return false;
    }
    else if (!this.rows.equals(other.rows)) {
      return false;
    }
    if (this.rowsOnGuid == null) {
      if (other.rowsOnGuid != null)
        return false;
    }
    else if (!this.rowsOnGuid.equals(other.rowsOnGuid)) {
      return false;
    }
    if (this.schema == null) {
      if (other.schema != null)
        return false;
    }
    else if (!this.schema.equals(other.schema)) {
      return false;
    }
    return true;
  }

  public String toString()
  {
    return toString(0);
  }

  /**
   * Prints a header with the list size, plus " from total" when totalRowCount is positive, then
   * the column list, then at most four rows. For example, with 10 rows it prints rows 1 to 4
   * followed by "6 rows left. Total 10 rows."
   */
  public String toString(int nrOftabs) {
    StringBuilder builder = new StringBuilder();
    builder.append("Data table " + this.schema.getName());
    builder.append(" (").append(this.rows.size());
    long totalRowCount = getTotalRowCount();
    if (totalRowCount > 0L) {
      builder.append(" from ").append(totalRowCount);
    }
    builder.append(" row(s))").append(System.lineSeparator());
    writeSchemaData(nrOftabs, builder);
    builder.append(System.lineSeparator());
    int rowCounter = 0;
    // Iterates over a copy of the list.
    for (InternalDataRow row : new ArrayList<>(this.rows)) {
      builder.append(System.lineSeparator());
      builder.append(InternalDataTableSchema.getTabs(nrOftabs));
      builder.append("Row ");
      rowCounter++;
      builder.append(rowCounter);
      builder.append(':');
      builder.append(System.lineSeparator());
      builder.append(row.toString(nrOftabs));
      if (rowCounter == 4) {
        // With exactly four rows, stop without the remainder line.
        if (this.rows.size() <= rowCounter) break;
        int totalRows = this.rows.size();
        builder.append(System.lineSeparator());
        builder.append(InternalDataTableSchema.getTabs(nrOftabs));
        builder.append(totalRows - rowCounter);
        builder.append(" rows left. Total ");
        builder.append(totalRows);
        builder.append(" rows.");
        break;
      }

    }

    return builder.toString();
  }

  private void writeSchemaData(int nrOftabs, StringBuilder builder) {
    builder.append(InternalDataTableSchema.getTabs(nrOftabs));
    builder.append("Column names: ");
    int columnCounter = 0;
    for (InternalDataColumnSchema colSchema : this.schema.getColumnSchemas()) {
      builder.append(System.lineSeparator());
      builder.append(InternalDataTableSchema.getTabs(nrOftabs));
      columnCounter++;
      builder.append(columnCounter);
      builder.append(' ');
      builder.append(colSchema);
    }
  }

  /**
   * Iterates in list order; remove throws UnsupportedOperationException.
   */
  public Iterator<IDataRow> iterator() {
    return new Iterator()
    {
      Iterator<InternalDataRow> mainIterator = InternalDataTable.this.rows.iterator();

      public boolean hasNext() {
        return this.mainIterator.hasNext();
      }

      public InternalDataRow next() {
        return (InternalDataRow)this.mainIterator.next();
      }

      public void remove() {
        throw new UnsupportedOperationException();
      }
    };
  }

  public StoreType getStoreType()
  {
    return this.storeType;
  }

  public void setStoreType(StoreType storeType)
  {
    this.storeType = storeType;
  }

  public long getTotalRowCount()
  {
    return this.totalRowCount;
  }

  public void setTotalRowCount(long totalRowCount)
  {
    this.totalRowCount = totalRowCount;
  }

  public boolean mustKeepConnection()
  {
    return this.keepConnection;
  }

  public void setKeepConnection(boolean keepConnection)
  {
    this.keepConnection = keepConnection;
  }

  public void setMustValidateSchema(boolean mustValidate)
  {
    this.mustValidateSchema = mustValidate;
  }
}
