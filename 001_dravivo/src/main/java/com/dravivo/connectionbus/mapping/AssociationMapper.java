package com.dravivo.connectionbus.mapping;

import com.dravivo.connectionbus.interfaces.core.meta.IMetaAssociation;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaObject;

/**
 * Maps an association to its table and decides which side acts as parent here; column names are
 * resolved lazily on first request.
 */
public class AssociationMapper {

	private final Mapper mapper;
	private final IMetaAssociation metaAssociation;
	private IMetaObject parent, child;
	private String parentColumnName, childColumnName;
	private boolean reverseAssociation;

	public AssociationMapper(Mapper mapper, IMetaAssociation metaAssociation, IMetaObject connectionObject, boolean excludeRecursive) {
		this.mapper = mapper;
		this.metaAssociation = metaAssociation;

		// The connectionObject can have an association with a System object. This side
		// of the association has the same primary key as the System object. The primary
		// key column would have the same name as the id primary key column of the
		// entity awning the association, resulting in two identical columns.
		String associationName = metaAssociation.getName();
		boolean isSystemAssociation = associationName.equals("System.owner") || associationName.equals("System.changedBy");

		// Also if connectionObject is owning or validating a object (directly or by inheritence), this table ID
		// would be identical to the one of the owned/validated object(s). Which also results in adding an additional
		// not needed table id column.
		IMetaObject mxParent = metaAssociation.getParent();
		IMetaObject mxChild = metaAssociation.getChild();
		boolean connectionObjectIsInvolved = (isSystemAssociation || connectionObject.isSubClassOf(mxChild) || mxChild.isSubClassOf(connectionObject));

		// When reversed, parent and child are swapped, and prepareColumnNames swaps the column
		// names the same way so they stay paired with these fields.
		if (!connectionObject.isSubClassOf(mxParent) || (excludeRecursive && connectionObjectIsInvolved)) {
			// Reverse association when connectionObject isn't a parent entity.
			// Or when for example an Employee has an owns association to a Car or DirectorsCar, don't add a table ID name to
			// the column, because the column is already taken by the mapping of the Employee and Car association.
			parent = mxChild;
			child = mxParent;
			reverseAssociation = true;
		} else {
			parent = mxParent;
			child = mxChild;
			reverseAssociation = false;
		}
	}

	/**
	 * Same as excludeRecursive false, so only whether connectionObject is a subclass of the parent
	 * decides the direction.
	 */
	public AssociationMapper(Mapper mapper, IMetaAssociation metaAssociation, IMetaObject connectionObject) {
		this(mapper, metaAssociation, connectionObject, false);
	}

	/**
	 * Fills both names in one call; when reversed, the mapper's parent column becomes
	 * childColumnName and its child column becomes parentColumnName.
	 */
	private void prepareColumnNames() {
		parentColumnName = mapper.getParentColumnName(metaAssociation);
		if (reverseAssociation) {
			childColumnName = parentColumnName;
			parentColumnName = mapper.getChildColumnName(metaAssociation);
		} else {
			childColumnName = mapper.getChildColumnName(metaAssociation);
		}
	}

	public final IMetaAssociation getMetaAssociation() {
		return metaAssociation;
	}

	public final IMetaObject getParent() {
		return parent;
	}

	public final IMetaObject getChild() {
		return child;
	}

	public final String getTableName() {
		return mapper.getTableName(metaAssociation);
	}

	public final String getParentColumnName() {
		// Null means not prepared yet; one call fills both names.
		if (parentColumnName == null)
			prepareColumnNames();
		return parentColumnName;
	}

	public final String getChildColumnName() {
		if (childColumnName == null)
			prepareColumnNames();
		return childColumnName;
	}

}
