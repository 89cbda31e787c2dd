package com.dravivo.basis.objectmanagement;

import com.dravivo.basis.component.LocalComponent;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumeration;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;

import java.util.Collection;

/**
 * Provisional (objects helper's type): holds the scheme built by SchemeFactory and answers the
 * meta model.
 */
public class SchemeManager {
	private final LocalComponent component;
	private final SchemeFactory schemeFactory;
	private volatile Scheme scheme;

	public SchemeManager(LocalComponent component, SchemeFactory schemeFactory) {
		this.component = component;
		this.schemeFactory = schemeFactory;
	}

	public void initialize() {
		scheme = schemeFactory.create(component);
	}

	public IMetaEnumeration getEnumeration(String name) {
		throw new UnsupportedOperationException("provisional");
	}

	public IMetaObject getMetaObject(String name) {
		throw new UnsupportedOperationException("provisional");
	}

	public Collection<? extends IMetaObject> getMetaObjects() {
		throw new UnsupportedOperationException("provisional");
	}

	public Collection<? extends IMetaAssociation> getMetaAssociations() {
		throw new UnsupportedOperationException("provisional");
	}

	public IDravivoObject instantiate(IContext context, String objectType) {
		throw new UnsupportedOperationException("provisional");
	}
}
