/*
 * Holds the settings of one retrieval request: paging by offset and amount, sort order,
 * association depth, the target meta object name, which primitive members and association
 * sub-schemas to fetch, aggregate row definitions and a distinct flag. Setters and add/clear
 * methods fill it in. The getters hand back the live collections, so changes made through them
 * show up in the schema. copyFrom turns this instance into a copy of another schema, building new
 * lists and copying nested association schemas recursively. equals and hashCode cover the same
 * eleven fields, so a schema's hash changes whenever it is mutated.
 */
package com.dravivo.connectionbus.retrieve;

import com.dravivo.basis.connectionbus.requests.AggregateFunction;
import com.dravivo.basis.connectionbus.requests.MetaAssociationSchema;
import com.dravivo.basis.connectionbus.requests.RetrievalSchema;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaObject;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class InternalRetrievalSchema implements RetrievalSchema {

    private long offset;
    private long amount;
    private List<ISortExpression> sortExpressions = new ArrayList();
    private int associationDepth;
    private boolean useOnlyDeclaredMembers;
    /**
     * Created lazily by addMetaObject, so it stays null, and getNewMetaObjects returns null, until
     * the first object is added; equals and hashCode accept the null.
     */
    private List<IMetaObject> metaObjects;
    private String metaObjectName;
    private List<InternalMetaAssociationSchema> metaAssociationSchemas = new ArrayList();
    /**
     * LinkedHashSet keeps first-insertion order and drops repeats: adding "a", "b", "a" leaves [a,
     * b].
     */
    private Collection<String> metaPrimitiveNames = new LinkedHashSet();
    /**
     * Each map is one aggregate row, stored by addAggregateRowDefinition as an unmodifiable view.
     */
    private List<Map<String, AggregateFunction>> aggregateRowDefinitions = new ArrayList<>();
    private boolean distinct;

    @Override
    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    @Override
    public long getAmount() {
        return amount;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    /**
     * Appends in argument order; calling it with no arguments leaves the list unchanged.
     */
    public void addSortExpressions(ISortExpression... expressions) {
        for(ISortExpression expression : expressions)
            sortExpressions.add(expression);
    }

    @Override
    public SortExpression addSortExpression(String memberName, ISortExpression.SortDirection direction) {
        SortExpression expression = new SortExpression(memberName, direction);
        sortExpressions.add(expression);
        return expression;
    }

    @Override
    public List<ISortExpression> getSortExpressions() {
        // Returns the internal list itself, not a copy, so edits by the caller change this schema.
        return sortExpressions;
    }

    public void removeSortExpression(ISortExpression expression) {
        sortExpressions.remove(expression);
    }

    public void clearSortExpressions() {
        sortExpressions.clear();
    }

    @Override
    public int getAssociationDepth() {
        return associationDepth;
    }

    public void setAssociationDepth(int associationDepth) {
        this.associationDepth = associationDepth;
    }

    public void addMetaAssociationSchema(MetaAssociationSchema schema) {
        // Only InternalMetaAssociationSchema instances are accepted; any other
        // MetaAssociationSchema implementation fails here with ClassCastException.
        metaAssociationSchemas.add((InternalMetaAssociationSchema)schema);
    }

    @Override
    public List<InternalMetaAssociationSchema> getMetaAssociationSchemas() {
        return metaAssociationSchemas;
    }

    public void clearMetaAssociationSchemas() {
        metaAssociationSchemas.clear();
    }

    public void addMetaPrimitiveName(String name) {
        metaPrimitiveNames.add(name);
    }

    public void addAllMetaPrimitiveNames(List<String> names) {
        // Names already present keep their earlier position; only new names are appended at the
        // end.
        metaPrimitiveNames.addAll(names);
    }

    public void clearMetaPrimitiveNames() {
        metaPrimitiveNames.clear();
    }

    @Override
    public Collection<String> getMetaPrimitiveNames() {
        return metaPrimitiveNames;
    }

    @Override
    public String getMetaObjectName() {
        return metaObjectName;
    }

    public void setMetaObjectName(String metaObjectName) {
        this.metaObjectName = metaObjectName;
    }

    public boolean useOnlyDeclaredMembers() {
        return useOnlyDeclaredMembers;
    }

    public void setUseOnlyDeclaredMembers(boolean useOnlyDeclaredMembers) {
        this.useOnlyDeclaredMembers = useOnlyDeclaredMembers;
    }

    public void addMetaObject(IMetaObject object) {
        if (metaObjects == null)
            metaObjects = new ArrayList();
        metaObjects.add(object);
    }

    public List<IMetaObject> getNewMetaObjects() {
        return metaObjects;
    }

    public void copyFrom(RetrievalSchema schema0) {

        // The argument must be an InternalRetrievalSchema, otherwise the cast throws
        // ClassCastException before any field of this instance is changed.
        InternalRetrievalSchema schema = (InternalRetrievalSchema) schema0;

        offset = schema.getOffset();
        amount = schema.getAmount();

        // A new list holding the same SortExpression objects, so mutating one through its setters
        // affects both schemas.
        sortExpressions = new ArrayList(schema.getSortExpressions());
        associationDepth = schema.getAssociationDepth();
        useOnlyDeclaredMembers = schema.useOnlyDeclaredMembers();

        metaObjectName = schema.getMetaObjectName();

        // Each association is rebuilt rather than shared; a nested retrieval schema is copied
        // through a recursive copyFrom, and a null nested schema stays null.
        this.metaAssociationSchemas = new ArrayList(schema.getMetaAssociationSchemas().size());
        for (MetaAssociationSchema metaAssociationSchema : schema.getMetaAssociationSchemas()) {

            InternalRetrievalSchema internalRetrievalSchema = null;
            if (metaAssociationSchema.getRetrievalSchema() != null) {

                internalRetrievalSchema = new InternalRetrievalSchema();
                internalRetrievalSchema.copyFrom(metaAssociationSchema.getRetrievalSchema());
            }

            InternalMetaAssociationSchema internalMetaAssociationSchema = new InternalMetaAssociationSchema(metaAssociationSchema.getMetaAssociationName(), internalRetrievalSchema);

            this.metaAssociationSchemas.add(internalMetaAssociationSchema);
        }

        // The list of new meta objects is not copied; this instance keeps the one it already had.
        this.metaPrimitiveNames = new LinkedHashSet(schema.getMetaPrimitiveNames());

        // The list is new, but the row maps are the same unmodifiable views the source holds.
        this.aggregateRowDefinitions = new ArrayList<Map<String, AggregateFunction>>(schema.getAggregateRowDefinitions());

        distinct = schema.isDistinct();
    }

    @Override
    public boolean isDistinct() {
        return distinct;
    }

    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    public void addAggregateRowDefinition(LinkedHashMap<String, AggregateFunction> rowDefinition) {
        // unmodifiableMap wraps without copying, so the row cannot be changed through this schema,
        // but later changes the caller makes to its LinkedHashMap still show; the LinkedHashMap
        // keeps the aggregate columns in insertion order.
        aggregateRowDefinitions.add(Collections.unmodifiableMap(rowDefinition));
    }

    public List<Map<String, AggregateFunction>> getAggregateRowDefinitions() {
        return aggregateRowDefinitions;
    }

    @Override
    public int hashCode() {
        return Objects.hash(offset, amount, sortExpressions, associationDepth, useOnlyDeclaredMembers, metaObjects, metaObjectName, metaAssociationSchemas, metaPrimitiveNames, aggregateRowDefinitions, distinct);
    }

    @Override
    public String toString() {
        // Leaves out amount, sort expressions, distinct and useOnlyDeclaredMembers, so two schemas
        // can print the same text and still not be equal.
        return "\n\tSchema:  \n" +
                "\t\tMetaObjectName:  " + metaObjectName + "\n" +
                "\t\tAssociationDepth:  " + associationDepth + "\n" +
                "\t\tOffset:  " + offset + "\n" +
                "\t\tMeta Primitive Names:  " + metaPrimitiveNames + "\n" +
                "\t\tAggregate Row Definition:  " + aggregateRowDefinitions + "\n" +
                "\t\tMeta Association Schemas:  " + metaAssociationSchemas + "\n";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof InternalRetrievalSchema))
            return false;
        InternalRetrievalSchema other = (InternalRetrievalSchema) obj;
        return Objects.equals(metaObjectName, other.metaObjectName) && Objects.equals(metaObjects, other.metaObjects) && associationDepth == other.associationDepth && offset == other.offset && amount == other.amount
                && sortExpressions.equals(other.sortExpressions)
                && metaPrimitiveNames.equals(other.metaPrimitiveNames)
                && aggregateRowDefinitions.equals(other.aggregateRowDefinitions)
                && metaAssociationSchemas.equals(other.metaAssociationSchemas)
                && useOnlyDeclaredMembers == other.useOnlyDeclaredMembers && distinct == other.distinct;
    }
}
