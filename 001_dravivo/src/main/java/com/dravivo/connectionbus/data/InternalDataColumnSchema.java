/*
 * Describes one column of a data table: its name, primary and foreign key flags, position in the
 * row, an optional data store name, meta information and the security column names tied to it.
 * Only subclasses and code in this package can create a column or change its key flags, since the
 * constructor and those setters are protected. The other fields have public setters. Equality and
 * hashing rest on the name and the two key flags alone, so columns can be compared regardless of
 * where they sit.
 */
package com.dravivo.connectionbus.data;

import com.dravivo.basis.connectionbus.data.DataColumnSchema;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;

import java.util.Collections;
import java.util.Set;

public class InternalDataColumnSchema implements DataColumnSchema, Cloneable {

    private String name;
    private boolean isPrimaryKey;
    private boolean isForeignKey;

    private int index;
    private String dataStoreName;
    private IMetaPrimitive metaPrimitive;
    private String metaObjectName;

    /**
     * May be null until set; setSecurityColumnName replaces it with an immutable one-element set.
     */
    private Set<String> securityColumnNames;

    /**
     * The name may be null, which toString shows as "(No column name)".
     */
    protected InternalDataColumnSchema(String name) {
        this.name = name;
    }

    @Override
    public boolean isPrimaryKey() {
        return isPrimaryKey;
    }

    public boolean isForeignKey() {
        return isForeignKey;
    }

    @Override
    public String getName() {
        return name;
    }

    protected void setPrimaryKey(boolean isPrimaryKey) {
        this.isPrimaryKey = isPrimaryKey;
    }

    protected void setForeignKey(boolean isForeignKey) {
        this.isForeignKey = isForeignKey;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        if (getName() != null)
            b.append(getName());
        else
            b.append("(No column name)");

        if (isPrimaryKey)
            b.append(" PRIMARY");
        if (isForeignKey)
            b.append(" FOREIGN");

        return b.toString();
    }

    /**
     * Uses only the key flags and the name, matching equals. Two columns named "id" with equal
     * flags are therefore equal even at different indexes or store names.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (isForeignKey ? 1231 : 1237);
        result = prime * result + (isPrimaryKey ? 1231 : 1237);
        result = prime * result + ((name == null) ? 0 : name.hashCode());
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
        InternalDataColumnSchema other = (InternalDataColumnSchema) obj;
        if (isForeignKey != other.isForeignKey)
            return false;
        if (isPrimaryKey != other.isPrimaryKey)
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        return true;
    }

    @Override
    public final int getIndex() {
        return index;
    }

    public final void setIndex(int index) {
        this.index = index;
    }

    /**
     * Falls back to the column name while no store name is set, so a column named "price" with no
     * store name reports "price".
     */
    public final String getDataStoreName() {
        return (dataStoreName != null) ? dataStoreName : name;
    }

    public final void setDataStoreName(String dataStoreName) {
        this.dataStoreName = dataStoreName;
    }

    /**
     * Returns the runtime form of the stored meta primitive, or null when none is set;
     * getNewMetaPrimitive returns the stored object itself.
     */
    public final com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive getMetaPrimitive() {
        return metaPrimitive == null ? null : metaPrimitive.runtimeMetaPrimitive();
    }

    public IMetaPrimitive getNewMetaPrimitive() {
        return metaPrimitive;
    }

    public final void setMetaPrimitive(IMetaPrimitive metaPrimitive) {
        this.metaPrimitive = metaPrimitive;
    }

    public final String getMetaObjectName() {
        return metaObjectName;
    }

    public final void setMetaObjectName(String metaObjectName) {
        this.metaObjectName = metaObjectName;
    }

    public Set<String> getSecurityColumnNames() {
        return securityColumnNames;
    }

    public void setSecurityColumnNames(Set<String> securityColumnNames) {
        this.securityColumnNames = securityColumnNames;
    }

    public void setSecurityColumnName(String securityColumnName) {
        this.securityColumnNames = Collections.singleton(securityColumnName);
    }

    /**
     * Copies every field except index, which stays 0 in the copy until setIndex is called. The
     * security column name set and the meta primitive are shared with the original rather than
     * duplicated.
     */
    @Override
    public InternalDataColumnSchema clone() {
        InternalDataColumnSchema copy = new InternalDataColumnSchema(this.name);
        copy.dataStoreName = this.dataStoreName;
        copy.metaPrimitive = this.metaPrimitive;
        copy.isPrimaryKey = this.isPrimaryKey;
        copy.isForeignKey = this.isForeignKey;
        copy.metaObjectName = this.metaObjectName;
        copy.securityColumnNames = this.securityColumnNames;

        return copy;
    }
}
