/*
 * Chooses the select that feeds an inheritance INSERT ... SELECT for Oracle. If the select list
 * contains an extended function, the query is split. An outer select keeps the full column list
 * and reads from the original query used as a subquery, and the inner query is cut down to plain
 * columns. Otherwise the base InheritanceRenderer sets the source unchanged.
 */
package com.dravivo.connectionbus.connections.jdbc.implementations.oracle;

import com.dravivo.connectionbus.connections.jdbc.JdbcDataStore;
import com.dravivo.connectionbus.modelsynchronization.renderers.InheritanceRenderer;
import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.DdlRenderer;
import com.dravivo.connectionbus.retrieve.query.oql.ExtendedFunction;
import com.dravivo.connectionbus.retrieve.query.oql.FromClause;
import com.dravivo.connectionbus.retrieve.query.oql.InsertQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SubQuery;
import com.dravivo.connectionbus.retrieve.query.oql.Value;

import java.util.Iterator;

public class OracleInheritanceRenderer extends InheritanceRenderer {

	public OracleInheritanceRenderer(JdbcDataStore dataStore, DdlRenderer ddlRenderer) {
		super(dataStore, ddlRenderer);
	}

	@Override
	protected void setInsertQuerySource(InsertQuery insertQuery, SelectQuery selectQueryTree) {
		SelectColumns selectColumns = selectQueryTree.getSelectColumns();
		if (hasExtendedFunction(selectColumns)) {
			//Oracle allows adding extended functions to the select but does not support subselect with them;
			SelectQuery oraSource = new SelectQuery();
			// The column list is cloned before the removal loop below, so the outer select keeps
			// every column while the inner query, the same object now wrapped in the SubQuery,
			// loses its values and extended functions.
			oraSource.setSelectColumns(selectColumns.clone());
			oraSource.setFrom(new FromClause(new SubQuery(selectQueryTree)));
			insertQuery.setInsertSelectQuery(oraSource);
			//the inner query keeps only plain columns; values and extended functions are left to the outer select
			for (Iterator<?> iterator = selectColumns.iterator(); iterator.hasNext();) {
				SelectColumn selectColumn = (SelectColumn) iterator.next();
				if (selectColumn instanceof Value || selectColumn instanceof ExtendedFunction) {
					iterator.remove();
				}
			}
		} else {
			super.setInsertQuerySource(insertQuery, selectQueryTree);
		}
	}
	
	/**
	 * Only ExtendedFunction columns trigger the split; a select list holding plain Value columns
	 * and no extended function goes to the base class unchanged.
	 */
	private boolean hasExtendedFunction(SelectColumns selectColumns) {
		for (SelectColumn selectColumn : selectColumns) {
			if (selectColumn instanceof ExtendedFunction) {
				return true;
			}
		}
		return false;
	}
	
}
