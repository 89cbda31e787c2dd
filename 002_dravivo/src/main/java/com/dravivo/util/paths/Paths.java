package com.dravivo.util.paths;

public final class Paths {
	private Paths() {
	}

	/**
	 * The attribute's own name in a path ("Module.Association/Module.Entity/Name") or a qualified name
	 * ("Module.Entity.Name"): "Name".
	 */
	public static String getAttributeName(String path) {
		String last = path.substring(path.lastIndexOf('/') + 1);
		return last.substring(last.lastIndexOf('.') + 1);
	}
}
