package com.dravivo.connectionbus.retrieve.query.oql;

/**
 * Splits a location path into elements: a path with '/' on each '/', else on its last '.', so
 * "o1.name", "o1/name" and "x1Module.Entity.id" (an alias with a dot) all give two elements.
 */
public class LocationSplitter {

	public String[] split(String name) {
		if (name.indexOf('/') >= 0) {
			return name.split("/");
		}
		int dot = name.lastIndexOf('.');
		return dot < 0 ? new String[] { name } : new String[] { name.substring(0, dot), name.substring(dot + 1) };
	}
}
