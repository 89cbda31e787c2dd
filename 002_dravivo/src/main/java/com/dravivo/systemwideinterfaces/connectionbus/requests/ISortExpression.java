/*
 * A sort on one member name, in either ascending or descending direction.
 */
package com.dravivo.systemwideinterfaces.connectionbus.requests;

public interface ISortExpression {
    enum SortDirection {
        ASC, DESC
    }

    String getMemberName();

    SortDirection getDirection();
}
