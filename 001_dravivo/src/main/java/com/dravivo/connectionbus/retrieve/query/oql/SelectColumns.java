/*
 * Holds the ordered list of columns a query selects, plus a distinct flag. Columns come in through
 * the constructors or addColumns, are looked up by unique name in contains, and are exposed by
 * index, iterator, list iterator and stream, all over the same backing list. clone copies both the
 * columns and the flag, while equality, hashing and toString look only at the columns.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.stream.Stream;

public class SelectColumns implements Iterable<SelectColumn>, Cloneable {
    private List<SelectColumn> columns;
    private boolean distinct;

    public SelectColumns() {
        this.columns = new ArrayList<>();
    }

    /**
     * Copies the array into a growable list so that addColumns can append later.
     */
    public SelectColumns(SelectColumn... columns) {
        List<SelectColumn> list = new ArrayList<>(columns.length);
        for (SelectColumn column : columns) {
            list.add(column);
        }
        this.columns = list;
    }

    public SelectColumns addColumns(SelectColumn... columns) {
        for (SelectColumn column : columns) {
            this.columns.add(column);
        }
        return this;
    }

    public SelectColumn get(int index) {
        return this.columns.get(index);
    }

    /**
     * Matches by unique name rather than equals, so two differently built columns with the same
     * name count as present; when the name of the argument is null, or its lookup throws
     * ConnectionBusRuntimeException, the result is false. Only the lookup on the argument is
     * guarded, so an exception from the lookup on a listed column propagates.
     */
    public boolean contains(SelectColumn column) {
        String uniqueName;
        try {
            uniqueName = column.getUniqueName();
        } catch (ConnectionBusRuntimeException e) {
            uniqueName = null;
        }

        if (uniqueName != null) {
            for (SelectColumn selectedColumn : this.columns) {
                if (uniqueName.equals(selectedColumn.getUniqueName())) {
                    return true;
                }
            }
        }

        return false;
    }

    public int size() {
        return this.columns.size();
    }

    public final boolean isDistinct() {
        return distinct;
    }

    public final SelectColumns setDistinct(boolean distinct) {
        this.distinct = distinct;
        return this;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.columns == null) ? 0 : this.columns.hashCode());
        return result;
    }

    /**
     * distinct is not compared, so two selections that differ only in that flag are equal and
     * share a hash code.
     */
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
        SelectColumns other = (SelectColumns)obj;
        if (this.columns == null) {
            if (other.columns != null) {
                return false;
            }
        } else if (!this.columns.equals(other.columns)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Joins the text of each column with ", "; the distinct flag is not shown.
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (SelectColumn selectColumn : columns) {
            if (!first) {
                result.append(", ");

            } else {
                first = false;
            }
            result.append(selectColumn);
        }
        return result.toString();
    }

    @Override
    public SelectColumns clone() {
        SelectColumns result = new SelectColumns();
        for (SelectColumn selectColumn : this.columns) {
            result.columns.add(selectColumn.clone());
        }
        result.distinct = this.distinct;
        return result;
    }

    @Override
    public Iterator<SelectColumn> iterator() {
        return this.columns.iterator();
    }

    /**
     * Changes made through this iterator, such as remove or set, alter this selection directly.
     */
    public ListIterator<SelectColumn> listIterator() {
        return this.columns.listIterator();
    }

    public Stream<SelectColumn> stream() {
        return this.columns.stream();
    }
}
