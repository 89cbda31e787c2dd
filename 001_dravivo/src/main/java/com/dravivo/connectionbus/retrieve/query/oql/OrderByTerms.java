/*
 * Holds an ordered list of sort terms for a query, each pairing a select column with a direction.
 * Terms are appended through the two addTerm methods, read back by index, iteration or stream, and
 * rendered by toString as a comma-separated list. Equality, hashing and clone all follow the list,
 * so the order of the terms matters.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

public class OrderByTerms implements Iterable<OrderByTerm>, Cloneable {

    private List<OrderByTerm> terms;

    public OrderByTerms() {
        this.terms = new ArrayList<>();
    }

    /**
     * Wraps the location in a new term, which starts with ascending direction, and returns this so
     * calls can be chained.
     */
    public OrderByTerms addTerm(SelectorLocation selectorLocation) {
        return addTerm(new OrderByTerm(selectorLocation));
    }

    public OrderByTerms addTerm(OrderByTerm term) {
        this.terms.add(term);
        return this;
    }

    /**
     * An out-of-range index throws IndexOutOfBoundsException from the backing list.
     */
    public OrderByTerm get(int index) {
        return this.terms.get(index);
    }

    public int size() {
        return this.terms.size();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.terms == null) ? 0 : this.terms.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        OrderByTerms other = (OrderByTerms)obj;
        if (this.terms == null) {
            if (other.terms != null) {
                return false;
            }
        } else if (!this.terms.equals(other.terms)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Joins the text of each term with ", ", so fields a then b, with b descending, give "a
        // ASC, b DESC"; an empty list yields an empty string.
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (OrderByTerm term : this) {
            if (!first) {
                result.append(", ");

            } else {
                first = false;
            }
            result.append(term);
        }
        return result.toString();
    }

    @Override
    public OrderByTerms clone() {
        // Clones every term, and each term clones its column, so edits to the copy do not reach
        // this instance.
        OrderByTerms result = new OrderByTerms();
        for (OrderByTerm selectColumn : this.terms) {
            result.terms.add(selectColumn.clone());
        }
        return result;
    }

    @Override
    public Iterator<OrderByTerm> iterator() {
        return terms != null ? terms.iterator() : Collections.emptyIterator();
    }

    public Stream<OrderByTerm> stream() {
        return terms == null ? Stream.empty() : terms.stream();
    }
}
