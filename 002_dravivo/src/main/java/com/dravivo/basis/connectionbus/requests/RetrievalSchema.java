/*
 * Describes what a retrieval fetches: the entity, its primitive members, sort order, association
 * schemas, association depth, distinctness and aggregate rows.
 */
package com.dravivo.basis.connectionbus.requests;

import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

public interface RetrievalSchema extends IRetrievalSchema {
    ISortExpression addSortExpression(String memberName, ISortExpression.SortDirection direction);

    List<ISortExpression> getSortExpressions();

    void setAssociationDepth(int associationDepth);

    List<? extends MetaAssociationSchema> getMetaAssociationSchemas();

    Collection<String> getMetaPrimitiveNames();

    String getMetaObjectName();

    boolean isDistinct();

    /**
     * The map is a LinkedHashMap, so the members of an aggregate row keep the order in which they
     * were put into the map.
     */
    void addAggregateRowDefinition(LinkedHashMap<String, AggregateFunction> rowDefinition);
}
