/*
 * Declares how parsed OQL queries become SQL. Each statement kind, and a single select column,
 * renders into a QueryStringBuilder that holds the text and the prepared-statement parameters. SQL
 * commands render in bulk to plain strings, and a single value renders to its SQL text.
 */
package com.dravivo.connectionbus.connections.jdbc.rendering;

import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand;
import com.dravivo.connectionbus.retrieve.query.oql.DeleteQuery;
import com.dravivo.connectionbus.retrieve.query.oql.InsertQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateQuery;

import java.util.List;

public interface IOqlRenderer {
    QueryStringBuilder render(SelectQuery query) throws InvalidQueryException;

    QueryStringBuilder render(InsertQuery query) throws InvalidQueryException;

    QueryStringBuilder render(UpdateQuery query);

    QueryStringBuilder render(DeleteQuery query) throws InvalidQueryException;

    QueryStringBuilder render(SelectColumn column);

    List<String> getAllRenderedQueries(List<SQLCommand> sqlCommands);

    String getRenderedValue(Object value);

}
