package com.dravivo.basis.objectmanagement;

import com.dravivo.basis.component.LocalComponent;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;

import java.io.Serializable;

/**
 * An object's id. The highest 16 bits of the number are the id of its entity's meta object, as the
 * connection bus hands out new ids per entity.
 */
public class DravivoIdentifier implements IDravivoIdentifier, Serializable {
	private static final long serialVersionUID = 1L;

	private static final int ENTITY_ID_SHIFT = 48;

	private final long id;
	private final String objectType;

	public DravivoIdentifier(long id, String objectType) {
		this.id = id;
		this.objectType = objectType;
	}

	public DravivoIdentifier(LocalComponent component, long id) {
		this(id, component.schemeManager().getMetaObject((short) (id >>> ENTITY_ID_SHIFT)).getName());
	}

	/**
	 * From the decimal form of the number.
	 */
	public DravivoIdentifier(LocalComponent component, String id) {
		this(component, Long.parseLong(id.trim()));
	}

	@Override
	public long toLong() {
		return id;
	}

	@Override
	public String getObjectType() {
		return objectType;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DravivoIdentifier && ((DravivoIdentifier) o).id == id;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(id);
	}

	@Override
	public String toString() {
		return String.valueOf(id);
	}
}
