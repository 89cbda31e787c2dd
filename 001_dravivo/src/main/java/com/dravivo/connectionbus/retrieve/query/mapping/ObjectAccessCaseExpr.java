package com.dravivo.connectionbus.retrieve.query.mapping;

import com.dravivo.connectionbus.interfaces.core.meta.IMetaObjectAccess;
import com.dravivo.connectionbus.retrieve.query.oql.CaseExpr;

/**
 * Special case expression that represents a Case statement used for evaluation of an object access record.
 */
public class ObjectAccessCaseExpr extends CaseExpr
{
	/**
	 * The access record this case expression evaluates; it is replaceable through the setter, so
	 * it may differ from the one given at construction.
	 */
	private IMetaObjectAccess metaObjectAccess;

	/**
	 * The argument is stored as given; null is not rejected.
	 */
	public ObjectAccessCaseExpr(IMetaObjectAccess metaObjectAccess)
	{
		this.setMetaObjectAccess(metaObjectAccess);
	}

	/**
	 * Sets the meta object access.
	 * 
	 * @param metaObjectAccess
	 *            the metaObjectAccess to set
	 */
	public void setMetaObjectAccess(IMetaObjectAccess metaObjectAccess)
	{
		this.metaObjectAccess = metaObjectAccess;
	}

	/**
	 * Gets the meta object access.
	 * 
	 * @return the metaObjectAccess
	 */
	public IMetaObjectAccess getMetaObjectAccess()
	{
		return metaObjectAccess;
	}
}
