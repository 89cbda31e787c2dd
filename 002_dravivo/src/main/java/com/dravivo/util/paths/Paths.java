package com.dravivo.util.paths;

/**
 * Provisional: the attribute name at the end of an attribute path such as "Module.Entity/Module.Assoc/Module.Other/Attribute"
 * or "Module.Entity.Attribute".
 */
public class Paths {
	public static String getAttributeName(String path) {
		String last = path.substring(path.lastIndexOf('/') + 1);
		return last.substring(last.lastIndexOf('.') + 1);
	}
}
