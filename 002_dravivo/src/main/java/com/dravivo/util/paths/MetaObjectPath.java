package com.dravivo.util.paths;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * An entity path: "Module.Entity/Module.Association/Module.Other/...", a start entity followed by
 * steps of an association and the entity it leads to. Without the start entity (an even number of
 * parts) the path starts at the object it is used on.
 */
public class MetaObjectPath {
	private final String startMetaObjectName;
	private final List<MetaObjectPathStep> steps = new ArrayList<>();

	public MetaObjectPath(String path) {
		String[] parts = path.isEmpty() ? new String[0] : path.split("/");
		int first = parts.length % 2;
		startMetaObjectName = first == 1 ? parts[0] : null;
		for (int i = first; i + 1 < parts.length; i += 2) {
			steps.add(new MetaObjectPathStep(parts[i], parts[i + 1]));
		}
	}

	public String getStartMetaObjectName() {
		return startMetaObjectName;
	}

	public String getEndMetaObjectName() {
		return steps.isEmpty() ? startMetaObjectName : steps.get(steps.size() - 1).getMetaObjectName();
	}

	public List<MetaObjectPathStep> getSteps() {
		return steps;
	}

	/**
	 * Whether the path leads over associations.
	 */
	public boolean isReferencePath() {
		return !steps.isEmpty();
	}

	/**
	 * The associations of the steps: "Module.Association/Module.Other".
	 */
	public String getAssociationPath() {
		return steps.stream().map(MetaObjectPathStep::getAssociationName).collect(Collectors.joining("/"));
	}

	/**
	 * The steps as an XPath from the start entity: "Module.Association/Module.Other/...".
	 */
	public String getStepsPath() {
		return steps.stream().map(MetaObjectPathStep::toString).collect(Collectors.joining("/"));
	}

	@Override
	public String toString() {
		String stepsPath = getStepsPath();
		return startMetaObjectName == null ? stepsPath : stepsPath.isEmpty() ? startMetaObjectName : startMetaObjectName + "/" + stepsPath;
	}
}
