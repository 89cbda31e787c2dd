/*
 * Holds one generated select column together with the join it depends on, an ID flag, optional
 * association data and the store that created it. ColumnCreator builds and caches these
 * definitions, and clones them when it hands out unaliased copies.
 */
package com.dravivo.connectionbus.retrieve.query.mapping;

import com.dravivo.connectionbus.interfaces.core.meta.IMetaAssociation;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaObject;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;
import com.dravivo.connectionbus.retrieve.query.oql.JoinClauseElement;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;

public class ColumnDefinition implements Cloneable
{
	/**
	 * This is the select column itself; setLocation can replace it, for example with a cloned
	 * copy.
	 */
	private SelectColumn location;
	private JoinClauseElement joinClauseElement;
	private boolean isIdLocation;
	/**
	 * Only the three-argument constructor sets this name; the two-argument constructor leaves it
	 * null.
	 */
	private String dependentJoinElementName;
	private IMetaAssociation association;
	private IMetaObject associationChild;
	private IQueryMapperStore queryMapperStore;
	/**
	 * This flag starts false, and only setJoinsAdded changes it. clone does not copy it, so a
	 * clone always starts with false.
	 */
	private boolean joinsAdded;

	public ColumnDefinition(SelectColumn location, JoinClauseElement joinClauseElement)
	{
		super();
		this.location = location;
		this.joinClauseElement = joinClauseElement;
	}


	public ColumnDefinition(SelectColumn location, JoinClauseElement joinClauseElement, String dependentJoinElementName)
	{
		super();
		this.location = location;
		this.joinClauseElement = joinClauseElement;
		this.dependentJoinElementName = dependentJoinElementName;
	}

	public SelectColumn getLocation()
	{
		return location;
	}

	public void setLocation(SelectColumn location)
	{
		this.location = location;
	}

	public JoinClauseElement getJoinElement()
	{
		return joinClauseElement;
	}

	public final boolean isIdLocation()
	{
		return isIdLocation;
	}

	public final void setIdLocation(boolean isIdColumn)
	{
		this.isIdLocation = isIdColumn;
	}

	public final IMetaAssociation getAssociation()
	{
		return association;
	}

	public final void setAssociation(IMetaAssociation association)
	{
		this.association = association;
	}

	public final IMetaObject getAssociationChild()
	{
		return associationChild;
	}

	public final void setAssociationChild(IMetaObject associationChild)
	{
		this.associationChild = associationChild;
	}

	public final String getDependentJoinElementName()
	{
		return dependentJoinElementName;
	}

	/**
	 * Returns true only when the location is a SelectorLocation whose meta primitive has type
	 * DateTime. It returns false for a null location, other location types or a missing primitive.
	 */
	public final boolean isDate()
	{
		if (location != null && location instanceof SelectorLocation && ((SelectorLocation) location).getMetaPrimitive() != null)
		{
			return IMetaPrimitive.PrimitiveType.DateTime.equals(((SelectorLocation) location).getMetaPrimitive().getType());
		}
		return false;
	}

	/**
	 * This copy is shallow: the location and the join element are shared with the original, and
	 * joinsAdded is not carried over.
	 */
	@Override
	public ColumnDefinition clone()
	{
		ColumnDefinition columnDefinition = new ColumnDefinition(location, joinClauseElement, dependentJoinElementName);
		columnDefinition.association = this.association;
		columnDefinition.associationChild = this.associationChild;
		columnDefinition.isIdLocation = this.isIdLocation;
		columnDefinition.queryMapperStore = this.queryMapperStore;
		return columnDefinition;
	}

	public IQueryMapperStore getQueryMapperStore() {
		return queryMapperStore;
	}

	public void setQueryMapperStore(IQueryMapperStore queryMapperStore) {
		this.queryMapperStore = queryMapperStore;
	}

	public boolean joinsAdded() {
		return joinsAdded;
	}

	public void setJoinsAdded(boolean joinsAdded) {
		this.joinsAdded = joinsAdded;
	}
}
