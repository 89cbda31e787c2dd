package com.dravivo.connectionbus.retrieve.query.oql;

/**
 * Splits a location path on '.' and '/', so "o1.Name" and "o1/Name" both give two elements.
 */
public class LocationSplitter {

	public String[] split(String name) {
		return name.split("[./]");
	}
}
