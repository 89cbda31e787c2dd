/*
 * Represents one database column by what backs it: a meta primitive, a meta association, or, for
 * columns without either, a bare parent and name. Each constructor fills only its own field, and
 * the getters resolve name and parent from whichever source is set.
 */
package com.dravivo.connectionbus.mapping;

import com.dravivo.connectionbus.interfaces.core.meta.IMetaAssociation;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaObject;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaPrimitive;

/**
 * MetaColumn with a reference to the meta primitive or meta association. For
 * columns like id and changedDate, there isn't a meta primitive, they have only
 * a name.
 *
 */
public class MetaColumn {

	private IMetaPrimitive metaPrimitive;
	private IMetaAssociation metaAssociation;
	private String name;
	private IMetaObject parent;

	public MetaColumn(IMetaPrimitive metaPrimitive) {
		this.metaPrimitive = metaPrimitive;
	}

	public MetaColumn(IMetaAssociation metaAssociation) {
		this.metaAssociation = metaAssociation;
	}

	public MetaColumn(IMetaObject parent, String name) {
		this.parent = parent;
		this.name = name;
	}

	public final IMetaPrimitive getMetaPrimitive() {
		return metaPrimitive;
	}

	public final void setMetaPrimitive(IMetaPrimitive metaPrimitive) {
		this.metaPrimitive = metaPrimitive;
	}

	/**
	 * Precedence is primitive, then association, then the stored name. setName has no visible
	 * effect while either meta reference is set.
	 */
	public final String getName() {
		if (metaPrimitive != null)
			return metaPrimitive.getName();
		if (metaAssociation != null)
			return metaAssociation.getName();
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	/**
	 * Uses the same precedence as getName. For an association this is its parent, which
	 * Mapper.getColumnName(MetaColumn) uses for the GUID and name.
	 */
	public final IMetaObject getParent() {
		if (metaPrimitive != null)
			return metaPrimitive.getParent();
		if (metaAssociation != null)
			return metaAssociation.getParent();
		return parent;
	}

	public final void setParent(IMetaObject parent) {
		this.parent = parent;
	}

	public final IMetaAssociation getMetaAssociation() {
		return metaAssociation;
	}

	public final void setMetaAssociation(IMetaAssociation metaAssociation) {
		this.metaAssociation = metaAssociation;
	}

}
