/*
 * Declares a single step that writes the field part of an ORDER BY term, given as a SelectColumn,
 * into a query builder, and it may reject the term as invalid.
 */
package com.dravivo.connectionbus.connections.jdbc.rendering.rendersnippets;

import com.dravivo.connectionbus.connections.jdbc.rendering.InvalidQueryException;
import com.dravivo.connectionbus.connections.jdbc.rendering.QueryStringBuilder;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;

public interface ISelectorLocationRenderer {
    void renderOrderByTermField(QueryStringBuilder stringBuilder, SelectColumn term) throws InvalidQueryException;
}
