/*
 * Builds the select-column definitions for one from-location and its meta object, for either a
 * single mapped column or an association. Column definitions are cached in the store's
 * column-definition map under the key "<from-location unique name>:<meta column name>", so a
 * repeat request reuses the earlier definition. A column owned by another object first gets an
 * inner join from the store's DependentJoinCollection. Association columns get a new inner join on
 * every call and are never put in the map. Both paths call mustUseAlias to choose the qualifier of
 * the owning table.
 */
package com.dravivo.connectionbus.retrieve.query.mapping;

import com.dravivo.connectionbus.ConnectionBusConstants;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaAssociation;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaObject;
import com.dravivo.connectionbus.mapping.AssociationMapper;
import com.dravivo.connectionbus.mapping.Mapper;
import com.dravivo.connectionbus.mapping.MetaColumn;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.JoinOperator;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumnInfo;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;

import java.util.Map;

public class ColumnCreator
{
	private final FromLocation fromLocation;
	private final IMetaObject metaObject;
	private final Mapper mapper;
	/**
	 * Used by the association path; the column path uses the store passed to it instead.
	 */
	private final IQueryMapperStore queryMapperStore;


	public ColumnCreator(IQueryMapperStore queryMapperStore, FromLocation fromLocation, IMetaObject metaObject)
	{
		this.fromLocation = fromLocation;
		this.metaObject = metaObject;

		this.queryMapperStore = queryMapperStore;
		// The mapper is read from the store once here, and both create methods use this same
		// mapper for every call.
		mapper = queryMapperStore.getMapper();
	}


	/**
	 * Returns the definition for one column of this from-location, creating and caching it when
	 * absent. For example, unique name "o1" and column "title" give the key "o1:title".
	 */
	public ColumnDefinition create(IQueryMapperStore queryMapperStore, MetaColumn metaColumn, boolean useAlias)
	{
		Map<String, ColumnDefinition> map = queryMapperStore.getColumnDefinitionCollection();
		// test for an ColumnDefinition
		String columnDefinitionKey = fromLocation.getUniqueName() + ":" + metaColumn.getName();
		ColumnDefinition columnDefinition = map.get(columnDefinitionKey);
		if (columnDefinition != null)
		{
			// With an alias requested, the cached definition itself is returned and changed in
			// place. Its select column gets the alias "<unique name>.<mapped column>" only when it
			// has none, so an alias set earlier is kept.
			if (useAlias)
			{
				SelectColumn existingSelectColumn = columnDefinition.getLocation();
				String existingAlias = existingSelectColumn.getAlias();
				if (existingAlias == null || existingAlias.equals(""))
				{
					String name1 = mapper.getColumnName(metaColumn);
					String alias = fromLocation.getUniqueName() + '.' + name1;
					existingSelectColumn.setAlias(alias);
				}
			} else
			{ // just copy and re-set location for each object
				// ColumnDefinition.clone reuses the same location object, so the location is
				// cloned as well; otherwise changes to the returned location would reach the
				// cached entry.
				columnDefinition = columnDefinition.clone();
				columnDefinition.setLocation(columnDefinition.getLocation().clone());
			}
		} else
		{
			IMetaObject metaColumnParent = metaColumn.getParent();
			String mappedParentName = mapper.getTableName(metaColumnParent);
			String fromAlias = null;
			String newColumnName;
			JoinClauseElement dependentJoinClauseElement = null;
			boolean addToObjectDependencies = false;
			// The column belongs directly to the queried object, so it is qualified by the
			// from-location alias when mustUseAlias is true, and by the mapped table name
			// otherwise.
			if (metaObject.equals(metaColumnParent))
			{

				if (mustUseAlias(fromLocation))
				{
					fromAlias = fromLocation.getAlias();
				} else
				{
					fromAlias = mappedParentName;
				}
			} else
			{
				// The column's parent differs from the queried object, so a dependent join to the
				// parent is created or reused. The column is then qualified by that join's unique
				// name, which is also recorded in the definition.
				MetaObjectInfo metaObjectInfo = new MetaObjectInfo(queryMapperStore.getCore(), queryMapperStore.getDomainModelUtil(), mapper, fromLocation);

				String parentTableName = metaObjectInfo.getMappedObjectName();
				dependentJoinClauseElement = queryMapperStore.getDependentJoinCollection().createMappedJoin(metaObject, metaColumnParent, parentTableName);
				fromAlias = dependentJoinClauseElement.getFromLocation().getUniqueName();
				addToObjectDependencies = true;
			}
			String plainColumnName = mapper.getColumnName(metaColumn);
			DsSelectorLocation location;
			if (useAlias)
			{
				// For example, id 7, unique name "o1" and column "title" give "c7o1_title", which
				// then passes through getDatabaseName to become the alias. The selected expression
				// stays "<fromAlias>.<column>".
				newColumnName = "c" + queryMapperStore.getNewUniqueId() + fromLocation.getUniqueName() + '_' + plainColumnName;
				String saveColumnName = mapper.getDatabaseName(newColumnName);

				location = new DsSelectorLocation(fromAlias + '.' + plainColumnName, saveColumnName);

			} else
			{
				newColumnName = plainColumnName;

				location = new DsSelectorLocation(fromAlias + '.' + newColumnName);
			}
			// This stores the meta column name rather than the mapped one, so getColumnName
			// returns it instead of deriving a name from the path.
			location.setColumnName(metaColumn.getName());

			// Security column names are set only for primitive or association columns; a column
			// with neither gets none.
			SelectColumnInfo selectColumnInfo = null;
			if (metaColumn.getMetaPrimitive() != null)
				selectColumnInfo = new SelectColumnInfo(metaObject, metaColumn.getMetaPrimitive());
			else if (metaColumn.getMetaAssociation() != null)
				selectColumnInfo = new SelectColumnInfo(metaObject, metaColumn.getMetaAssociation());

			if (selectColumnInfo != null)
			{
				selectColumnInfo.setFromAlias(fromAlias);
				location.setSecurityColumnNames(selectColumnInfo);
			}

			// Only the dependent-join case passes fromAlias as the dependent join element name; in
			// the other case the join element is null.
			if (addToObjectDependencies)
				columnDefinition = new ColumnDefinition(location, dependentJoinClauseElement, fromAlias);
			else
				columnDefinition = new ColumnDefinition(location, dependentJoinClauseElement);
			columnDefinition.setQueryMapperStore(queryMapperStore);
			// The entry is cached before the primitive is set, but both refer to the same location
			// object, so the cached entry sees the primitive too.
			map.put(columnDefinitionKey, columnDefinition);

			if (metaColumn.getMetaPrimitive() != null)
			{
				location.setMetaPrimitive(metaColumn.getMetaPrimitive());
			}
		}
		return columnDefinition;
	}


	/**
	 * Returns a new definition whose join condition is "<association alias>.<parent column> =
	 * <fromAlias>.<object ID column>". The selected column is "<association alias>.<child
	 * column>".
	 */
	public ColumnDefinition create(IMetaAssociation metaAssociation, boolean useAlias)
	{

		// associations:
		// A column representing an association has to be defined by joining
		// the associations table (mapped to a table by a calling method)
		// on the parent_id and id columns of the child. The latter join will not be stored in the collection
		// since its value is dependend upon the definition of the original joins in the
		// association table (and now it may happen that we should create the same join
		// for another query on the same association again!)
		AssociationMapper associationMapper = new AssociationMapper(mapper, metaAssociation, metaObject, useAlias);
		JoinClauseElement joinClauseElement = new JoinClauseElement(JoinOperator.JoinOperatorType.INNER);
		FromLocation fromLocation;
		String associationMappedName1 = mapper.getTableName(metaAssociation);
		// If the association is mapped, it may not be unique, so prepend with a 'c':
		String associationMappedName = queryMapperStore.getMapper().getDatabaseName("c" + queryMapperStore.getNewUniqueId() + metaAssociation.getName());
		// The generated name becomes the join's alias, and both association-side columns below are
		// qualified by it rather than by the mapped table name.
		fromLocation = new FromLocation(associationMappedName1, associationMappedName);
		joinClauseElement.setFromLocation(fromLocation);

		WhereClause whereClause = new WhereClause();
		joinClauseElement.setWhereClause(whereClause);
		WhereTerm whereTerm = new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL);
		whereClause.addItem(whereTerm);

		String whereLeftColumnName = associationMapper.getParentColumnName();
		DsSelectorLocation whereLeftColumn = new DsSelectorLocation(associationMappedName + '.' + whereLeftColumnName);

		String fromAlias;
		if (mustUseAlias(this.fromLocation))
		{
			fromAlias = this.fromLocation.getAlias();
		} else
		{
			fromAlias = this.mapper.getTableName(metaObject);
		}

		String metaObjectMappedName = mapper.getColumnName(metaObject.getModelGUID(), metaObject.getName(), ConnectionBusConstants.ID);
		DsSelectorLocation whereRightColumn = new DsSelectorLocation(fromAlias + '.' + metaObjectMappedName);

		// The ID column on the right side is registered with the store as an ID reference.
		queryMapperStore.addIdReference(whereRightColumn);
		whereTerm.setLeftElementField(whereLeftColumn);
		whereTerm.setRightElementField(whereRightColumn);


		// Now set the column of the association child:
		String whereRightColumnName2 = associationMapper.getChildColumnName();
		DsSelectorLocation newLocation = new DsSelectorLocation(associationMappedName + '.' + whereRightColumnName2);

		SelectColumnInfo selectColumnInfo = new SelectColumnInfo(metaObject, metaAssociation);
		selectColumnInfo.setFromAlias(associationMappedName);
		selectColumnInfo.setSourceAlias(fromAlias);
		// The association parent alias is set only when the queried object is the association's
		// parent.
		if (metaAssociation.getParent().equals(metaObject))
		{
			selectColumnInfo.setAssociationParentAlias(fromAlias);
		}

		newLocation.setSecurityColumnNames(selectColumnInfo);
		fromLocation.setSecurityColumnNames(selectColumnInfo);
		// The join and fromAlias travel with the definition, and the association and its child are
		// recorded on it for its users.
		ColumnDefinition columnDefinition = new ColumnDefinition(newLocation, joinClauseElement, fromAlias);
		columnDefinition.setAssociation(metaAssociation);
		columnDefinition.setAssociationChild(associationMapper.getChild());

		return columnDefinition;
	}


	/**
	 * Returns true when the unique name differs from the last path element. For example, "a2"
	 * against "Orders" gives true, and equal strings give false.
	 */
	private boolean mustUseAlias(FromLocation fromLocation)
	{
		return !(fromLocation.getUniqueName().equals(fromLocation.getLastElement()));
	}
}
