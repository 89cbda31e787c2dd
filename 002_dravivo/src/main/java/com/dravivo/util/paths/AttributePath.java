package com.dravivo.util.paths;

import com.dravivo.core.internal.ICore;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

/**
 * An attribute path: an entity path (see MetaObjectPath) followed by the attribute of its end
 * entity, such as "Module.Association/Module.Other/Name".
 */
public class AttributePath {
	private final MetaObjectPath metaObjectPath;
	private final String attributeName;

	public AttributePath(String path) {
		int slash = path.lastIndexOf('/');
		metaObjectPath = new MetaObjectPath(slash < 0 ? "" : path.substring(0, slash));
		attributeName = Paths.getAttributeName(path);
	}

	public MetaObjectPath getMetaObjectPath() {
		return metaObjectPath;
	}

	public String getAttributeName() {
		return attributeName;
	}

	/**
	 * The attribute as an XPath sort path from the start entity.
	 */
	public String getSortOrderPath() {
		String stepsPath = metaObjectPath.getStepsPath();
		return stepsPath.isEmpty() ? attributeName : stepsPath + "/" + attributeName;
	}

	public IMetaPrimitive getMetaPrimitive(ICore core) {
		return core.getMetaObject(metaObjectPath.getEndMetaObjectName()).getMetaPrimitive(attributeName);
	}
}
