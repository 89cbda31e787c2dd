/*
 * Rewrites the order by terms of the original select query in place. The static map builds an
 * instance that gives plain selector locations a column path splitter. For object queries with an
 * offset, limit or explicit ordering, it appends an ordering on the main from element's id column
 * unless an id is already ordered on. It then swaps each term's field for a mapped column: a
 * direct column for paths of at most two elements, or a MIN subquery for longer paths. The static
 * handleSecurity separately wraps order fields in access-guarded case expressions.
 */
package com.dravivo.connectionbus.retrieve.query.mapping;

import com.dravivo.basis.connectionbus.requests.AggregateFunction;
import com.dravivo.connectionbus.ConnectionBusConstants;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.retrieve.query.oql.CaseExpr;
import com.dravivo.connectionbus.retrieve.query.oql.ColumnPathLocationSplitter;
import com.dravivo.connectionbus.retrieve.query.oql.FromClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.JoinOperator;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerm;
import com.dravivo.connectionbus.retrieve.query.oql.OrderByTerms;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.ValueNull;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClauseItem;

import java.util.Set;
import java.util.UUID;

/**
 * Maps the order by clause of a query.
 * 
 */
public class OrderByClauseMapper
{

	private final Mapper mapper;
	private final IQueryMapperStore queryMapperStore;

	/**
	 * Initializes a order by clause mapper
	 */
	protected OrderByClauseMapper(IQueryMapperStore queryMapperStore)
	{
		this.queryMapperStore = queryMapperStore;
		this.mapper = queryMapperStore.getMapper();
	}

	public static void map(IQueryMapperStore queryMapperStore)
	{
		new OrderByClauseMapper(queryMapperStore).map();
	}

	private void map()
	{
		SelectQuery selectQuery = this.queryMapperStore.getOriginalQuery();
		OrderByTerms orderByTerms = selectQuery.getOrderByTerms();
		if (orderByTerms != null)
		{
			this.setLocationSplitter(orderByTerms);
		}

		// for object queries, ordering by id is applied when 'orderby' is applied, or 'start' or 'limit' is non-zero
		if ((selectQuery.getOffset() > 0L || selectQuery.getLimit() > 0L || (orderByTerms != null && orderByTerms.size() > 0)) && this.queryMapperStore.isObjectQuery())
		{
			// Cleared when any existing term's last element equals the id constant, ignoring case,
			// so the id is never ordered on twice.
			boolean addOrderBy = true;
			if (orderByTerms == null)
			{
				// With only an offset or limit there are no terms yet, so a fresh list is attached
				// to the query to hold the id term added below.
				orderByTerms = new OrderByTerms();
				selectQuery.setOrderByTerms(orderByTerms);
			}
			else
			{
				for (OrderByTerm orderByTerm : orderByTerms)
				{
					// The cast assumes every order field is a SelectorLocation at this point.
					SelectorLocation location = (SelectorLocation) orderByTerm.getField();
					if (ConnectionBusConstants.ID.equalsIgnoreCase(location.getLastElement()))
					{
						addOrderBy = false;
					}
				}

				// when a select column has alias which is an id
				// attribute is used in the order by, then the id does not have to
				// be used in the order by.
				if (addOrderBy)
				{
					// A select column ending in id with an alias also counts: for example, a
					// column on id aliased key plus an order term whose last element is key means
					// no extra id term is added.
					for (SelectColumn selectColumn : selectQuery.getSelectColumns())
					{
						if (selectColumn instanceof SelectorLocation)
						{
							SelectorLocation location = (SelectorLocation) selectColumn;
							if (ConnectionBusConstants.ID.equalsIgnoreCase(location.getLastElement()) && location.getAlias() != null)
							{
								String alias = location.getAlias();
								for (OrderByTerm orderByTerm : orderByTerms)
								{
									SelectorLocation orderbyLocation = (SelectorLocation) orderByTerm.getField();
									if (alias.equalsIgnoreCase(orderbyLocation.getLastElement()))
									{
										addOrderBy = false;
										break;
									}
								}
							}
						}
					}
				}
			}
			if (addOrderBy)
			{
				FromClauseElement fromClauseElement = this.getQueryMapperStore().getMainFromClauseElement();
				String dbName = this.mapper.getDatabaseName(ConnectionBusConstants.ID);
				// The path is the main from element's unique name, a dot, then the database name
				// mapped for the id.
				SelectorLocation selectorLocation = new SelectorLocation(fromClauseElement.getUniqueName() + '.' + dbName);
				selectorLocation.setLocationSplitter(new ColumnPathLocationSplitter(this.getQueryMapperStore().getCore()));
				OrderByTerm orderByTerm = new OrderByTerm(selectorLocation);
				// direction is the same as the last earlier orderByTerm
				int orderByTermSize = orderByTerms.size();
				if (orderByTermSize > 0)
				{
					// The id term copies the last term's direction, so after a descending term it
					// also descends; on an empty list its default direction stays.
					orderByTerm.setDirection(orderByTerms.get(orderByTermSize - 1).getDirection());
				}
				orderByTerms.addTerm(orderByTerm);
			}
		}
		// Runs for every query, not only object queries, and does nothing when there are no terms.
		this.handleOrderByDefinitions(orderByTerms);
	}

	private void handleOrderByDefinitions(OrderByTerms orderByTerms)
	{
		if (orderByTerms == null)
			return;

		for (OrderByTerm term : orderByTerms)
		{
			SelectorLocation location = (SelectorLocation) term.getField();
			SelectColumn column;

			// Paths of two or fewer elements are mapped as a member of the queried element; longer
			// paths go through a subquery using MIN, giving one value per row.
			if (location.size() <= 2)
			{
				column = this.makeOrderByTermForOwnMember(location);
			}
			else
			{
				SubqueryForAssociatedAttributeCreator creator = new SubqueryForAssociatedAttributeCreator(this.queryMapperStore);
				column = creator.create(location, AggregateFunction.MIN);
			}
			// The field is replaced in place, so later steps see the mapped column instead of the
			// location.
			term.setField(column); // replacing of select location
		}
	}
	private SelectColumn makeOrderByTermForOwnMember(SelectorLocation location)
	{
		// Left outer join keeps rows that have no value for the member instead of dropping them
		// from the result.
		ColumnDefinition definition = QueryColumnItemHandler.handleQueryWhereTermLocation(this.getQueryMapperStore(), location, JoinOperator.JoinOperatorType.LEFT_OUTER);
		if (definition.getDependentJoinElementName() != null)
		{
			JoinClauseElement joinElement = definition.getJoinElement();
			// The join is forced to left outer, then registered under its dependent name in the
			// definition's own store when it has one, otherwise in this mapper's store.
			joinElement.setOperatorType(JoinOperator.JoinOperatorType.LEFT_OUTER);

			(definition.getQueryMapperStore() != null ? definition.getQueryMapperStore().getDependentJoinCollection() : this.queryMapperStore
					.getDependentJoinCollection())
					.addDependentJoinElement(definition.getDependentJoinElementName(), joinElement);
		}
		return definition.getLocation();
	}

	private void setLocationSplitter(OrderByTerms orderByTerms)
	{
		for (OrderByTerm orderByTerm : orderByTerms)
		{
			SelectColumn field = orderByTerm.getField();
			// DsSelectorLocation fields are skipped and keep their existing splitter.
			if (!(field instanceof DsSelectorLocation) && field instanceof SelectorLocation)
			{
				((SelectorLocation) field).setLocationSplitter(new ColumnPathLocationSplitter(this.queryMapperStore.getCore()));
			}
		}
	}

	/**
	 * Gets the mapper used by this order by clause mapper.
	 * 
	 * @return the mapper
	 */
	public final Mapper getMapper()
	{
		return this.mapper;
	}

	/**
	 * Gets the query mapper store.
	 * 
	 * @return the queryMapperStore The query mapper store
	 */
	public final IQueryMapperStore getQueryMapperStore()
	{
		return this.queryMapperStore;
	}
	
	public static void handleSecurity(IQueryMapperStore queryMapperStore, Set<UUID> securedObjectTypes)
	{
		SelectQuery query = queryMapperStore.getOriginalQuery();
		OrderByTerms orderByTerms = query.getOrderByTerms();
		// A field is replaced only when a guarded column was built; fields needing no access
		// condition stay as they are.
		for (OrderByTerm orderByTerm : orderByTerms)
		{
			SelectColumn selectColumn = orderByTerm.getField();
			SelectColumn secureSelectColumn = handleSecurity(queryMapperStore, selectColumn, securedObjectTypes);
			if (secureSelectColumn != null)
				orderByTerm.setField(secureSelectColumn);
		}
	}

	private static SelectColumn handleSecurity(IQueryMapperStore queryMapperStore, SelectColumn selectColumn, Set<UUID> securedObjectTypes)
	{
		ObjectAccessHandler objectAccesHandler = new ObjectAccessHandler(queryMapperStore, false);
		ObjectAccessWhereClauseResult objectAccessResult = objectAccesHandler.getObjectAccessInfo(selectColumn, securedObjectTypes);
		// A null result or a null where item means no condition applies, and null is returned so
		// the caller keeps the field.
		WhereClauseItem objectAccessWhereClauseItem = objectAccessResult == null ? null : objectAccessResult.getWhereClauseItem();
		CaseExpr secureSelectColumn = null;
		if (objectAccessWhereClauseItem != null)
		{
			secureSelectColumn = new CaseExpr();
			// The column is yielded only when the access condition holds; otherwise the else
			// branch gives null, so inaccessible rows sort as nulls.
			secureSelectColumn.addWhen(objectAccessWhereClauseItem, selectColumn);
			secureSelectColumn.setElseExpr(ValueNull.getInstance());
		}
		return secureSelectColumn;
	}
}
