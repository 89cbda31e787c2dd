package com.dravivo.basis.objectmanagement;

import com.dravivo.basis.component.LocalComponent;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;

/**
 * Provisional (objects helper's type): an object's id.
 */
public class DravivoIdentifier implements IDravivoIdentifier {
	private final long id;

	public DravivoIdentifier(LocalComponent component, String id) {
		this.id = Long.parseLong(id);
	}

	@Override
	public long toLong() {
		return id;
	}

	@Override
	public String getObjectType() {
		throw new UnsupportedOperationException("provisional");
	}
}
