/*
 * Describes the columns of a data table: an ordered list gives each column its index, and a name
 * map serves lookups by name. Every addColumn overload builds or accepts a column schema and ends
 * in addColumn(InternalDataColumnSchema). That method checks for duplicate names, may derive the
 * table name from a dotted column name, records the primary-key column and assigns the next index.
 * The schema also carries the table name, a data store name that falls back to it, and an optional
 * meta object name; InternalDataTable uses the schema to validate rows and find the key column.
 */
package com.dravivo.connectionbus.data;

import com.dravivo.basis.connectionbus.ConnectionBusException;
import com.dravivo.basis.connectionbus.data.DataTableSchema;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class InternalDataTableSchema
  implements DataTableSchema
{
  /**
   * Each column's index is its position in this list, set when the column is added.
   */
  private final List<InternalDataColumnSchema> columns = new ArrayList();
  /**
   * Keyed by the column name as given; a column with a null name goes into the list but not into
   * this map.
   */
  private final Map<String, InternalDataColumnSchema> columnsByName = new HashMap();
  private String name;
  private String dataStoreName;
  /**
   * InternalDataTable checks this for null to decide whether rows are indexed by key.
   */
  private InternalDataColumnSchema primaryKey;
  private Optional<String> metaObjectName = Optional.empty();

  public InternalDataTableSchema() {
  }

  public InternalDataTableSchema(String pTableName) {
    this();
    this.name = pTableName;
  }

  public InternalDataColumnSchema addColumn(String pColumnName, boolean pPrimary, boolean pForeignKey) throws ConnectionBusException
  {
    InternalDataColumnSchema columnSchema = new InternalDataColumnSchema(pColumnName);
    columnSchema.setPrimaryKey(pPrimary);
    columnSchema.setForeignKey(pForeignKey);
    return addColumn(columnSchema);
  }

  public InternalDataColumnSchema addColumn(String pColumnName, boolean pPrimary) throws ConnectionBusException
  {
    InternalDataColumnSchema columnSchema = new InternalDataColumnSchema(pColumnName);
    columnSchema.setPrimaryKey(pPrimary);
    return addColumn(columnSchema);
  }

  public InternalDataColumnSchema addColumn(String pColumnName)
    throws ConnectionBusException
  {
    return addColumn(new InternalDataColumnSchema(pColumnName));
  }

  public InternalDataColumnSchema addColumn(IMetaPrimitive pMetaPrimitive)
    throws ConnectionBusException
  {
    InternalDataColumnSchema columnSchema = new InternalDataColumnSchema(pMetaPrimitive.getName());
    columnSchema.setMetaPrimitive(pMetaPrimitive);
    return addColumn(columnSchema);
  }

  public InternalDataColumnSchema addColumn(String columnName, String dataStoreName)
    throws ConnectionBusException
  {
    InternalDataColumnSchema createdColumn = addColumn(columnName);
    createdColumn.setDataStoreName(dataStoreName);
    return createdColumn;
  }

  /**
   * The meta primitive's name is used when one is given, and columnName only when metaPrimitive is
   * null; the data store name is set afterwards in both cases.
   */
  public InternalDataColumnSchema addColumn(IMetaPrimitive metaPrimitive, String columnName, String dataStoreName)
    throws ConnectionBusException
  {
    InternalDataColumnSchema createdColumn = metaPrimitive == null ? addColumn(columnName) : addColumn(metaPrimitive);
    createdColumn.setDataStoreName(dataStoreName);
    return createdColumn;
  }

  /**
   * Core add path: a name not yet mapped is put into the name map before the duplicate and
   * table-name rules below run.
   */
  public InternalDataColumnSchema addColumn(InternalDataColumnSchema columnSchema)
    throws ConnectionBusException
  {
    String columnName = columnSchema.getName();
    if (columnName != null) {
      boolean addedBefore = this.columnsByName.containsKey(columnName);
      if (!addedBefore) {
        this.columnsByName.put(columnName, columnSchema);
      }

      // With table name "Person", adding "city" twice takes this branch both times: no exception
      // is thrown, and the second column is appended but the map still points to the first. Adding
      // "Person.city" twice reaches the duplicate check and throws ConnectionBusException. The
      // prefixed local name is not stored anywhere.
      if ((this.name != null) && (!columnName.startsWith(this.name + '.')) && (!this.columnsByName.containsKey(this.name + '.' + columnName))) {
        columnName = this.name + '.' + columnName;
      }
      else if (addedBefore) {
        StringBuilder error = new StringBuilder();
        error.append("The column name '");
        error.append(columnName);
        error.append("' is already present in the data table schema");
        if (this.name != null) {
          error.append(" '").append(this.name).append('\'');
        }
        error.append('.');
        throw new ConnectionBusException(error.toString());
      }
      // Derives the table name from everything before the last dot, so "Person.Address.city" gives
      // "Person.Address"; a name without a dot leaves it null.
      if (this.name == null) {
        int dotPos = columnName.lastIndexOf('.');
        if (dotPos != -1) {
          this.name = columnName.substring(0, dotPos);
        }
      }
    }
    // A later primary-key column replaces an earlier one.
    if (columnSchema.isPrimaryKey())
      this.primaryKey = columnSchema;
    // The index is set before appending, so it equals the column's position; duplicates admitted
    // above get their own index.
    columnSchema.setIndex(this.columns.size());
    this.columns.add(columnSchema);
    return columnSchema;
  }

  public boolean hasColumn(String p_ColumnName)
  {
    return this.columnsByName.containsKey(p_ColumnName);
  }

  public int getColumnCount()
  {
    return this.columns.size();
  }

  public InternalDataColumnSchema getPrimaryKey() {
    return this.primaryKey;
  }

  /**
   * Exact-name lookup; throws IllegalArgumentException rather than returning -1 when the name is
   * absent.
   */
  public int getColumnIndex(String pColumnName)
  {
    InternalDataColumnSchema columnSchema = (InternalDataColumnSchema)this.columnsByName.get(pColumnName);
    if (columnSchema == null) {
      throw new IllegalArgumentException("This data table '" + this.name + "' doesn't have the column '" + pColumnName + "'.");
    }
    return columnSchema.getIndex();
  }

  /**
   * Tries the bare name first and then "table.column", so ("Person", "city") finds a column stored
   * as "Person.city".
   */
  protected int getColumnIndex(String pTableName, String pColumnName) {
    InternalDataColumnSchema columnSchema = (InternalDataColumnSchema)this.columnsByName.get(pColumnName);
    if (columnSchema == null) {
      columnSchema = (InternalDataColumnSchema)this.columnsByName.get(pTableName + '.' + pColumnName);
    }

    if (columnSchema == null) {
      throw new IllegalArgumentException("This data table '" + this.name + "' doesn't have the column '" + pColumnName + "'.");
    }
    return columnSchema.getIndex();
  }

  public String getName() {
    return this.name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * Covers the columns, the name map, the name and the primary key; the data store name and the
   * meta object name affect neither equality nor hash.
   */
  public int hashCode() {
    int result = 1;
    result = 31 * result + (this.columns == null ? 0 : this.columns.hashCode());
    result = 31 * result + (this.columnsByName == null ? 0 : this.columnsByName.hashCode());
    result = 31 * result + (this.name == null ? 0 : this.name.hashCode());
    result = 31 * result + (this.primaryKey == null ? 0 : this.primaryKey.hashCode());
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
    InternalDataTableSchema other = (InternalDataTableSchema)obj;
    if (this.columns == null) {
      if (other.columns != null)
        return false;
    }
    else if (!this.columns.equals(other.columns)) {
      return false;
    }
    if (this.columnsByName == null) {
      if (other.columnsByName != null)
        return false;
    }
    else if (!this.columnsByName.equals(other.columnsByName)) {
      return false;
    }
    if (this.name == null) {
      if (other.name != null)
        return false;
    }
    else if (!this.name.equals(other.name)) {
      return false;
    }
    if (this.primaryKey == null) {
      if (other.primaryKey != null)
        return false;
    }
    else if (!this.primaryKey.equals(other.primaryKey)) {
      return false;
    }
    return true;
  }

  public String toString() {
    return toString(0);
  }

  public String toString(int nrOftabs) {
    StringBuilder builder = new StringBuilder();
    builder.append(getTabs(nrOftabs));
    builder.append("Data schema ");
    if (getName() != null)
      builder.append(getName());
    else {
      builder.append("(No table name)");
    }
    int columnCounter = 0;
    for (InternalDataColumnSchema column : this.columns) {
      builder.append(System.lineSeparator());
      builder.append(getTabs(nrOftabs));
      columnCounter++;
      builder.append(columnCounter);
      builder.append(' ');
      builder.append(column);
    }
    return builder.toString();
  }

  /**
   * Tab prefix for nested toString output. Counts 0 to 3 return fixed strings, larger counts are
   * built in a loop, and a negative count gives an empty string.
   */
  protected static String getTabs(int nrOfTabs) {
    String result;
    if (nrOfTabs == 0) {
      result = "";
    }
    else if (nrOfTabs == 1) {
      result = "\t";
    }
    else {
      if (nrOfTabs == 2) {
        result = "\t\t";
      } else {
        if (nrOfTabs == 3) {
          result = "\t\t\t";
        }
        else {
          StringBuilder builder = new StringBuilder();
          for (int i = 0; i < nrOfTabs; i++)
            builder.append("\t");
          result = builder.toString();
        }
      }
    }

    return result;
  }

  public InternalDataColumnSchema getColumnSchema(int index)
  {
    return (InternalDataColumnSchema)this.columns.get(index);
  }

  public InternalDataColumnSchema getColumnSchema(String name)
  {
    return (InternalDataColumnSchema)this.columnsByName.get(name);
  }

  /**
   * Returns the internal list itself, so changes made by callers bypass addColumn and its index
   * and name bookkeeping.
   */
  public List<InternalDataColumnSchema> getColumnSchemas()
  {
    return this.columns;
  }

  /**
   * Falls back to the table name when no store name was set.
   */
  public final String getDataStoreName()
  {
    return this.dataStoreName != null ? this.dataStoreName : this.name;
  }

  public final void setDataStoreName(String dataStoreName)
  {
    this.dataStoreName = dataStoreName;
  }

  /**
   * The table name followed by "&" and each column name in index order: table "T" with columns "a"
   * and "b" gives "T&a&b". A null table name is appended as "null".
   */
  public String getUniqueId()
  {
    StringBuilder sb = new StringBuilder();
    sb.append(this.name);
    List cols = this.columns;
    int len = cols.size();
    int i = 0;
    while (i != len) {
      sb.append('&').append(((InternalDataColumnSchema)cols.get(i)).getName());
      i++;
    }
    return sb.toString();
  }

  public Optional<String> getMetaObjectName()
  {
    return this.metaObjectName;
  }

  /**
   * Null becomes an empty Optional, so getMetaObjectName never returns null.
   */
  public void setMetaObjectName(String metaObjectName)
  {
    this.metaObjectName = Optional.ofNullable(metaObjectName);
  }
}
