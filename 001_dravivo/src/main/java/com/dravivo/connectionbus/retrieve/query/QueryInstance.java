/*
 * Holds one main select query together with an optional count query, aggregate-row queries and
 * pairs of association query instances, plus a flag, an association name, access ids and a
 * retrieval schema set by the query builders. Dependent queries are not stored separately; they
 * are derived on demand by flattening the association pairs and skipping null halves, which makes
 * the nesting a tree that toString walks recursively. Equality and hash code look only at the main
 * query and the association pairs, so two instances differing only in count query, aggregate
 * queries, flag, name, access ids or schema compare equal.
 */
package com.dravivo.connectionbus.retrieve.query;

import com.dravivo.basis.connectionbus.requests.RetrievalSchema;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import scala.Tuple2;

/**
 * Container class to store a query, along with its (relevant) dependent
 * queries.
 * 
 */
public class QueryInstance {
    private SelectQuery query;
    private SelectQuery countQuery;
    private List<SelectQuery> aggregateRowQueries = new ArrayList<SelectQuery>();
    /**
     * Each pair holds two instances, either of which may be null; the list is final but stays
     * mutable through addAssociationQuery and the live list returned by getAssociationQueries.
     */
    private final List<Tuple2<QueryInstance, QueryInstance>> associationQueries = new ArrayList<>();
    private boolean isAssociationQuery;
    private String simpleAssociationName;
    private Set<UUID> metaobjectAccessIds;
    private RetrievalSchema retrievalSchema;

    /**
     * @return the query
     */
    public SelectQuery getQuery() {
        return query;
    }

    /**
     * @param query
     *            the query to set
     */
    public void setQuery(final SelectQuery query) {
        this.query = query;
    }

    /**
     * @return the countQuery
     */
    public final SelectQuery getCountQuery() {
        return countQuery;
    }

    /**
     * @param countQuery
     *            the countQuery to set
     */
    public final void setCountQuery(final SelectQuery countQuery) {
        this.countQuery = countQuery;
    }

    public void addAggregateRowQuery(SelectQuery query) {
        this.aggregateRowQueries.add(query);
    }

    public List<SelectQuery> getAggregateRowQueries() {
        // Returns the live list, so a caller adding to it changes this instance directly.
        return aggregateRowQueries;
    }

    /**
     * @return the dependentQueries
     */
    public List<QueryInstance> getDependentQueries() {
        // Builds a fresh list on each call, taking the first then the second element of each pair
        // in order; for pairs (A, null) and (B, C) the result is [A, B, C], and changing it leaves
        // the pairs untouched.
        List<QueryInstance> result = new ArrayList<>();
        for (Tuple2<QueryInstance, QueryInstance> tuple : associationQueries) {
            if (tuple._1() != null) {
                result.add(tuple._1());
            }
            if (tuple._2() != null) {
                result.add(tuple._2());
            }
        }

        return result;
    }

    public List<Tuple2<QueryInstance, QueryInstance>> getAssociationQueries() {
        // Returns the live list; changing it also changes what equals and hashCode compute.
        return associationQueries;
    }

    /**
     * Add an association query pair to the existing list.
     * 
     * @param associationQuery
     *            the associationQuery to add
     */
    public void addAssociationQuery(final Tuple2<QueryInstance, QueryInstance> associationQuery) {
        this.associationQueries.add(associationQuery);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        if (query != null) {
            sb.append(query);
        }
        // Each dependent's toString recurses into its own pairs, so nested dependents print as
        // nested braced blocks and the pairs must not form a cycle.
        final List<QueryInstance> qis = getDependentQueries();
        // The header and braces appear only when at least one non-null dependent exists.
        if ((qis != null) && (qis.size() > 0)) {
            sb.append(System.lineSeparator());
            sb.append("Dependent queries:");
            sb.append(System.lineSeparator());
            sb.append('{');
            for (final QueryInstance qi : qis) {
                sb.append(System.lineSeparator());
                sb.append(qi.toString());
            }
            sb.append(System.lineSeparator());
            sb.append('}');
        }
        return sb.toString();
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares, so equal instances hash alike;
        // changing the pairs or the query after storing the instance in a hash-based collection
        // changes its hash.
        final int prime = 31;
        int result = 1;
        result = (prime * result) + associationQueries.hashCode();
        result = (prime * result) + ((query == null) ? 0 : query.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final QueryInstance other = (QueryInstance) obj;
        // List equality compares the pairs in order, and each pair compares its nested
        // QueryInstances through this same method.
        if (!associationQueries.equals(other.associationQueries)) {
            return false;
        }
        if (query == null) {
            if (other.query != null) {
                return false;
            }
        } else if (!query.equals(other.query)) {
            return false;
        }
        return true;
    }

    public final boolean isAssociationQuery() {
        return isAssociationQuery;
    }

    public final void setAssociationQuery(final boolean isAssociationQuery) {
        this.isAssociationQuery = isAssociationQuery;
    }

    public final Set<UUID> getMetaobjectAccessIds() {
        return metaobjectAccessIds;
    }

    public final void setMetaobjectAccessIds(final Set<UUID> metaobjectAccessIds) {
        this.metaobjectAccessIds = metaobjectAccessIds;
    }

    public final String getSimpleAssociationName() {
        return this.simpleAssociationName;
    }

    public final void setSimpleAssociationName(final String simpleAssociationName) {
        this.simpleAssociationName = simpleAssociationName;
    }

    /**
     * @return the retrievalSchema
     */
    public RetrievalSchema getRetrievalSchema() {
        return retrievalSchema;
    }

    /**
     * @param retrievalSchema the retrievalSchema to set
     */
    public void setRetrievalSchema(RetrievalSchema retrievalSchema) {
        this.retrievalSchema = retrievalSchema;
    }
}
