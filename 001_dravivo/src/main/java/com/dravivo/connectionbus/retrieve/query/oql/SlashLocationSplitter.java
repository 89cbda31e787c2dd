package com.dravivo.connectionbus.retrieve.query.oql;

/**
 * Splits on '/' only, so a dotted entity name such as "Module.Entity" stays one element.
 */
public class SlashLocationSplitter extends LocationSplitter {

	@Override
	public String[] split(String name) {
		return name.split("/");
	}
}
