package com.dravivo.connectionbus.retrieve.query.oql;

import com.dravivo.core.internal.ICore;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a column path into entity, association and attribute elements. Steps are separated by
 * '/', and entity and association names keep their dots. A path without '/' is split on the dot
 * that ends its entity name ("Module.Entity.Attr", "Module.Entity.*"), or on its last dot
 * ("alias.Attr"). The model tells where an entity name ends.
 */
public class ColumnPathLocationSplitter extends LocationSplitter {

	private final ICore core;

	public ColumnPathLocationSplitter(ICore core) {
		this.core = core;
	}

	@Override
	public String[] split(String name) {
		if (name.indexOf('/') >= 0) {
			return name.split("/");
		}
		if (name.indexOf('.') < 0 || isEntity(name)) {
			return new String[] { name };
		}
		List<String> result = new ArrayList<>();
		int end = name.lastIndexOf('.');
		for (int dot = name.indexOf('.'); dot >= 0; dot = name.indexOf('.', dot + 1)) {
			if (isEntity(name.substring(0, dot))) {
				end = dot;
			}
		}
		result.add(name.substring(0, end));
		result.add(name.substring(end + 1));
		return result.toArray(new String[0]);
	}

	private boolean isEntity(String name) {
		return core.getMetaObject(name) != null;
	}
}
