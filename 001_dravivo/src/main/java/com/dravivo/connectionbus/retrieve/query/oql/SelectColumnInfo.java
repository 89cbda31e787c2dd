/*
 * Describes where a selected value comes from: a meta object plus at most one primitive member or
 * one association, together with several aliases set after construction. The three identity fields
 * are fixed at construction, while the aliases, the association parent id column and the
 * associated meta object change through setters. copy and copyWithAlias build separate instances,
 * and equality and hashing take every field into account.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

import com.dravivo.connectionbus.interfaces.core.meta.IMetaAssociation;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaObject;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;

import java.util.Objects;

public class SelectColumnInfo {
    private final IMetaObject metaobject;
    private final IMetaPrimitive metaprimitive;
    private final IMetaAssociation metaassociation;
    private IMetaObject associatedMetaobject;
    private String fromAlias, sourceAlias, destinationAlias, associationParentAlias, associationParentIdColumn;

    public SelectColumnInfo(IMetaObject metaobject, IMetaPrimitive metaprimitive) {
        this(metaobject, metaprimitive, null);
    }

    public SelectColumnInfo(IMetaObject metaobject, IMetaAssociation metaassociation) {
        this(metaobject, null, metaassociation);
    }

    public SelectColumnInfo(IMetaObject metaobject) {
        this(metaobject, null, null);
    }

    /**
     * The public constructors route here so that a primitive and an association are never both
     * set.
     */
    private SelectColumnInfo(IMetaObject metaobject, IMetaPrimitive metaprimitive, IMetaAssociation metaassociation) {
        this.metaobject = metaobject;
        this.metaprimitive = metaprimitive;
        this.metaassociation = metaassociation;
    }

    public IMetaObject getMetaobject() {
        return metaobject;
    }

    /**
     * Falls back to the name of the meta object when no alias has been set; a null meta object
     * then fails with NullPointerException.
     */
    public String getFromAlias() {
        if (fromAlias != null) {
            return fromAlias;
        }
        return getMetaobject().getName();
    }

    public SelectColumnInfo setFromAlias(String alias) {
        this.fromAlias = alias;
        return this;
    }

    /**
     * Prefers the name of the primitive, then the name of the association; for a bare meta object
     * with neither it returns null.
     */
    public String getMemberName() {
        if (this.metaprimitive != null) {
            return this.metaprimitive.getName();
        }

        if (this.metaassociation != null) {
            return this.metaassociation.getName();
        }

        return null;
    }

    public String getAssociationParentAlias() {
        return associationParentAlias;
    }

    public void setAssociationParentAlias(final String associationParentAlias) {
        this.associationParentAlias = associationParentAlias;
    }

    public String getDestinationAlias() {
        return destinationAlias;
    }

    public void setDestinationAlias(final String destinationAlias) {
        this.destinationAlias = destinationAlias;
    }

    public String getSourceAlias() {
        return sourceAlias;
    }

    public void setSourceAlias(final String sourceAlias) {
        this.sourceAlias = sourceAlias;
    }

    public IMetaAssociation getAssociation() {
        return this.metaassociation;
    }

    public final String getAssociationParentIdColumn() {
        return associationParentIdColumn;
    }

    public final void setAssociationParentIdColumn(String associationParentIdColumn) {
        this.associationParentIdColumn = associationParentIdColumn;
    }

    public final IMetaObject getAssociatedMetaobject() {
        return associatedMetaobject;
    }

    public final void setAssociatedMetaobject(IMetaObject associatedMetaobject) {
        this.associatedMetaobject = associatedMetaobject;
    }

    public SelectColumnInfo copy() {
        // Passes the resolved from alias, so the copy stores an explicit alias even where this
        // instance fell back to the meta object name; the meta objects themselves are shared, not
        // copied.
        SelectColumnInfo copy = new SelectColumnInfo(this.metaobject, this.metaprimitive, this.metaassociation);
        copy.setFromAlias(this.getFromAlias());
        copy.setAssociationParentAlias(this.getAssociationParentAlias());
        copy.setDestinationAlias(this.getDestinationAlias());
        copy.setAssociationParentIdColumn(this.getAssociationParentIdColumn());
        copy.setSourceAlias(this.getSourceAlias());
        copy.setAssociatedMetaobject(this.getAssociatedMetaobject());
        return copy;
    }

    public SelectColumnInfo copyWithAlias(String fromAlias) {
        // Copies every field, then overrides the from alias; passing null brings back the fallback
        // to the meta object name.
        SelectColumnInfo copy = copy();
        copy.setFromAlias(fromAlias);
        return copy;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        SelectColumnInfo that = (SelectColumnInfo) obj;
        // Compares the raw fromAlias field rather than getFromAlias, so an instance with no alias
        // and one whose alias equals the meta object name are not equal.
        return Objects.equals(this.metaprimitive, that.metaprimitive)
                && Objects.equals(this.metaassociation, that.metaassociation)
                && Objects.equals(this.metaobject, that.metaobject)
                && Objects.equals(this.associatedMetaobject, that.associatedMetaobject)
                && Objects.equals(this.fromAlias, that.fromAlias)
                && Objects.equals(this.sourceAlias, that.sourceAlias)
                && Objects.equals(this.destinationAlias, that.destinationAlias)
                && Objects.equals(this.associationParentAlias, that.associationParentAlias)
                && Objects.equals(this.associationParentIdColumn, that.associationParentIdColumn);
    }

    @Override
    public int hashCode() {
        // Hashes the mutable alias fields too, so changing them while the instance sits in a
        // hash-based set, such as the one built by SelectColumnGroup, leaves it unfindable there.
        return Objects.hash(metaprimitive, metaassociation, metaobject, associatedMetaobject, fromAlias,
                sourceAlias, destinationAlias, associationParentAlias, associationParentIdColumn);
    }
}
