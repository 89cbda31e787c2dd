/*
 * Rewrites a mapped query so that tables needed only for their id are no longer joined.
 * optimizeQuery goes through the query's meta objects whose isUsedForAttributes is false. When
 * such a table sits in the FROM clause, the FROM entry is swapped for the target of the first
 * INNER join whose condition's right field is that id, and that join is removed. Otherwise the
 * first join onto the table is removed. In both cases, select columns and id references are
 * renamed to the field the condition still provides. The FROM clause and join clause are changed
 * in place. idReferences, selectColumns and whereClause may be replaced, so callers must read them
 * back from the returned QueryOptimizerResult.
 */
package com.dravivo.connectionbus.retrieve.query.mapping.optimization;

import com.dravivo.connectionbus.ConnectionBusConstants;
import com.dravivo.connectionbus.retrieve.query.mapping.DsSelectorLocation;
import com.dravivo.connectionbus.retrieve.query.mapping.MetaObjectInfo;
import com.dravivo.connectionbus.retrieve.query.oql.FromClause;
import com.dravivo.connectionbus.retrieve.query.oql.FromClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClause;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.JoinOperator;
import com.dravivo.connectionbus.retrieve.query.oql.Location;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClauseItem;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;
import com.dravivo.connectionbus.util.MultiValueMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Each instance works on the clause objects it is given, so one instance serves one query.
 */
public class QueryOptimizer {

	/**
	 * Edited in place: a matched element may be overwritten through its list iterator.
	 */
	private final FromClause fromClause;

	private final Map<String, MetaObjectInfo> queryFromLocations;

	/**
	 * Id references keyed by alias, or by name when there is no alias; the map is created lazily
	 * if it starts out null.
	 */
	private MultiValueMap<String, SelectorLocation> idReferences;

	/**
	 * Replaced by a newly built list whenever a FROM element is swapped for a join target.
	 */
	private SelectColumns selectColumns;

	/**
	 * Edited in place: at most one join per id-only table is removed.
	 */
	private final JoinClause joinClause;

	/**
	 * May be created, extended or wrapped in a new level when conditions from a removed join are
	 * moved here.
	 */
	private WhereClause whereClause;

	public QueryOptimizer(FromClause fromClause, Map<String, MetaObjectInfo> queryFromLocations,
			MultiValueMap<String, SelectorLocation> idReferences, SelectColumns selectColumns, JoinClause joinClause,
			WhereClause whereClause) {
		this.fromClause = fromClause;
		this.queryFromLocations = queryFromLocations;
		this.idReferences = idReferences;
		this.selectColumns = selectColumns;
		this.joinClause = joinClause;
		this.whereClause = whereClause;
	}

	public QueryOptimizerResult optimizeQuery() {
		// Without id references or joins there is nothing to rewrite, and the inputs are returned
		// unchanged.
		if (idReferences != null && joinClause != null) {
			for (MetaObjectInfo objectInfo : getIdMetaObjectInfos()) {
				DsSelectorLocation idLocation = objectInfo.getIdLocation();
				String uniqueName = objectInfo.getMappedObjectName();

				// optimizeFromElement returns true whenever the table is in FROM, even if no join
				// was reused, so the join path runs only for tables reached solely through joins.
				if (!optimizeFromElement(uniqueName, idLocation)) {
					optimizeJoinElements(uniqueName, idLocation);
				}
			}
		}
		return new QueryOptimizerResult(idReferences, selectColumns, joinClause, whereClause);
	}

	/**
	 * The returned Iterable opens a new stream on each iteration, so it always reflects the
	 * current map contents.
	 */
	private Iterable<MetaObjectInfo> getIdMetaObjectInfos() {
		return () -> queryFromLocations.values().stream()
				.filter(objectInfo -> !objectInfo.isUsedForAttributes())
				.iterator();
	}

	/**
	 * Only the first FROM element whose unique name matches is considered. Returns false when none
	 * matches.
	 */
	private boolean optimizeFromElement(String selectedTableName, DsSelectorLocation idLocation) {
		ListIterator<FromClauseElement> elementIter = fromClause.getElements().listIterator();
		while (elementIter.hasNext()) {
			FromClauseElement element = elementIter.next();
			if (selectedTableName.equals(element.getUniqueName())) {
				FromLocation foreignTable = findAndReuseJoinLocation(selectedTableName, idLocation);
				if (foreignTable != null) {
					// Overwriting through the iterator keeps the element's position in the FROM
					// list.
					elementIter.set(foreignTable);
				}
				return true;
			}
		}
		return false;
	}

	private FromLocation findAndReuseJoinLocation(String selectedTableName, DsSelectorLocation idLocation) {
		// The join is removed before the columns are rewritten, and a null result leaves every
		// clause untouched.
		JoinClauseElement joinElement = removeReusableJoinElement(idLocation);
		if (joinElement != null) {
			// The left field of the removed join's condition becomes the new source of the id.
			WhereTerm whereTerm = joinElement.getWhereClause().getFirstWhereTerm();
			optimizeSelectColumns(selectedTableName, idLocation, whereTerm);

			return joinElement.getFromLocation();
		}
		return null;
	}

	/**
	 * Finds the first INNER join whose first condition has a right field with the id's unique
	 * name, and removes it from the join clause. The right field must be a Location.
	 */
	private JoinClauseElement removeReusableJoinElement(DsSelectorLocation idLocation) {
		Iterator<JoinClauseElement> joinIter = joinClause.iterator();
		while (joinIter.hasNext()) {
			JoinClauseElement joinClauseElement = joinIter.next();
			Location rightField = (Location) joinClauseElement.getWhereClause().getFirstWhereTerm().getRightElementField();

			if (JoinOperator.JoinOperatorType.INNER.equals(joinClauseElement.getOperator().getType())
					&& idLocation.getUniqueName().equals(rightField.getUniqueName())) {
				joinIter.remove();
				return joinClauseElement;
			}
		}
		return null;
	}

	private void optimizeSelectColumns(String selectedTableName, DsSelectorLocation idLocationToReplace,
			WhereTerm where) {
		SelectorLocation sLocation = (SelectorLocation) where.getLeftElementField();
		// Builds a new column list that keeps the old distinct flag, then re-keys the id
		// references to the left field.
		sLocation.setAccessToAll();
		SelectColumns newColumns = new SelectColumns()
				.setDistinct(selectColumns.isDistinct());
		for (SelectColumn column : selectColumns) {
			newColumns.addColumns(optimizeColumnIfNeeded(selectedTableName, column, sLocation));
		}
		this.selectColumns = newColumns;
		replaceIdOccurrences(idLocationToReplace, sLocation);
	}

	/**
	 * Only selector columns whose first element is the removed table change. For example, a
	 * DsSelectorLocation column aliased "pid" becomes a new DsSelectorLocation named after
	 * sLocation, still aliased "pid", keeping its key flags and column name and typed as ID_TYPE.
	 * Any other matching selector is replaced by sLocation itself, and that column's own alias is
	 * not carried over.
	 */
	private SelectColumn optimizeColumnIfNeeded(String selectedTableName, SelectColumn column, SelectorLocation sLocation) {
		SelectColumn newColumn = column;
		if (column instanceof SelectorLocation) {
			SelectorLocation sl = (SelectorLocation) column;
			if (selectedTableName.equals(sl.getFirstElement())) {
				if (sl instanceof DsSelectorLocation) {
					DsSelectorLocation reference = (DsSelectorLocation) sl;
					DsSelectorLocation replacement = new DsSelectorLocation(sLocation.getName(), column.getAlias());
					replacement.setPrimaryKey(reference.isPrimaryKey());
					replacement.setForeignKey(reference.isForeignKey());
					replacement.setColumnName(reference.getColumnName());
					replacement.setAccessToAll();
					replacement.setPrimitiveType(ConnectionBusConstants.ID_TYPE);
					newColumn = replacement;
				} else {
					newColumn = sLocation;
				}
			}
		}
		return newColumn;
	}

	/**
	 * Removes the first join onto the table and renames its id references to the right field of
	 * that join's condition. Extra conditions are moved to the preceding join, or to the query
	 * WHERE clause when there is none.
	 */
	private void optimizeJoinElements(String selectedTableName, DsSelectorLocation idLocation) {
		// Remembers the join just before the match, so that the extra conditions can be moved into
		// it.
		JoinClauseElement previousJoinColumn = null;
		Iterator<JoinClauseElement> iterator = joinClause.iterator();
		while (iterator.hasNext()) {
			JoinClauseElement joinClauseElement = iterator.next();
			if (selectedTableName.equals(joinClauseElement.getFromLocation().getUniqueName())) {
				WhereClause clause = joinClauseElement.getWhereClause();
				WhereTerm whereTerm = clause.getFirstWhereTerm();
				// The right field of the join condition must be a SelectorLocation, and the id
				// references take its name.
				SelectorLocation loc = (SelectorLocation) whereTerm.getRightElementField();
				replaceIdOccurrences(idLocation, loc);

				copyWhereItems(joinClauseElement, previousJoinColumn);
				iterator.remove();
				// Only the first join onto the table is removed.
				break;
			}
			previousJoinColumn = joinClauseElement;
		}
	}

	/**
	 * Item 0 of the removed join's clause is the join condition itself, so only items from index 1
	 * on are moved. If there is no preceding join or it has no WHERE clause, the items go to the query WHERE
	 * clause. That clause is created if absent and appended to when it is an AND. Otherwise it is
	 * wrapped in a new clause, so its own operator still applies to its own items.
	 */
	private void copyWhereItems(JoinClauseElement joinClauseElement, JoinClauseElement previousJoinColumn) {
		WhereClause prevWhereClause = joinClauseElement.getWhereClause();
		// A clause with a single item holds only the join condition, so there is nothing to move.
		if (prevWhereClause != null && prevWhereClause.getItems().size() > 1) {
			WhereClause whereClause = previousJoinColumn != null ? previousJoinColumn.getWhereClause() : null;
			if (null == whereClause) {
				if (this.whereClause == null) {
					whereClause = this.whereClause = new WhereClause();
				} else if (WhereClause.WhereClauseOperatorType.AND.equals(this.whereClause.getWhereClauseOperatorType())) {
					whereClause = this.whereClause;
				} else {
					whereClause = new WhereClause();
					whereClause.addItem(this.whereClause); // new level
					this.whereClause = whereClause;
				}
			}
			for (int i = 1; i < prevWhereClause.getItems().size(); i++) {
				whereClause.addItem((WhereClauseItem) prevWhereClause.getItems().get(i));
			}
		}
	}

	/**
	 * Renames each reference, removes it from the collection under its old key, and then re-adds
	 * it in a second pass. The key may now come from the new name; a reference without an alias,
	 * for example, moves from key "a" to key "b" when renamed to "b". With an alias, the key stays
	 * the same, so adding back during the first loop would change the collection while it is being
	 * iterated.
	 */
	private void replaceIdOccurrences(DsSelectorLocation idLocationToReplace, SelectorLocation newLocation) {
		List<SelectorLocation> renamed = new ArrayList<>();
		Iterator<SelectorLocation> iterator = getIdReference(idLocationToReplace).iterator();
		while (iterator.hasNext()) {
			SelectorLocation selectorLocationToReplace = iterator.next();
			selectorLocationToReplace.setName(newLocation.getName());
			iterator.remove();
			renamed.add(selectorLocationToReplace);
		}
		for (SelectorLocation selectorLocation : renamed) {
			addIdReference(selectorLocation);
		}
	}

	private void addIdReference(SelectorLocation selectorLocation) {
		// A null map is created here, so re-adding a reference always has a map to go into.
		if (this.idReferences == null) {
			this.idReferences = new MultiValueMap<>();
		}
		String key = selectorLocation.getAlias() != null ? selectorLocation.getAlias()
				: selectorLocation.getName();
		this.idReferences.put(key, selectorLocation);
	}

	/**
	 * Uses the same key rule as addIdReference and gives an empty list when no map exists.
	 */
	private Collection<SelectorLocation> getIdReference(SelectorLocation selectorLocation) {
		if (this.idReferences != null) {
			String key = selectorLocation.getAlias() != null ? selectorLocation.getAlias()
					: selectorLocation.getName();
			return this.idReferences.getCollection(key);
		}
		return Collections.emptyList();
	}

}
