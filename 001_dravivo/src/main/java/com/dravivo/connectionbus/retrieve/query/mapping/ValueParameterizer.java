package com.dravivo.connectionbus.retrieve.query.mapping;

import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;

/**
 * Prepares mapped values and where items for rendering. Literal values are passed on as they are:
 * the renderer binds string values as statement parameters and inlines the others.
 */
public class ValueParameterizer {

	public static <T extends SelectColumn> T parameterize(T item) {
		return item;
	}
}
