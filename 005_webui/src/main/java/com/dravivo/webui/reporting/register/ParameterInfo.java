/*
 * Holds the setup of one report parameter: its name, primitive type, optional meta object, range
 * flag, and several role sets that gate the whole parameter, empty values, enum values and boolean
 * values. Constraints, enum infos and role maps are created on first add and are null until then.
 */
package com.dravivo.webui.reporting.register;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;
import com.dravivo.webui.reporting.EnumConstant;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ParameterInfo {
	private String name;
	private IMetaPrimitive.PrimitiveType primitiveType;
	private String metaObjectName;
	private boolean isRange;

	private Set<String> userRoleNames = Sets.newHashSet();
	private List<ParameterConstraint> constraints;
	private Map<String, Set<String>> enumValueUserRoleNames;
	private Map<String, EnumConstant> enumInfos;
	private Set<String>[] booleanUserRoleNames;
	private Set<String> emptyValueUserRoleNames = Sets.newHashSet();

	public ParameterInfo(String name) {
		this.name = name;
	}

	public final String getName() {
		return name;
	}

	public final IMetaPrimitive.PrimitiveType getPrimitiveType() {
		return primitiveType;
	}

	public final void setPrimitiveType(IMetaPrimitive.PrimitiveType primitiveType) {
		this.primitiveType = primitiveType;
	}

	public final void setRange(boolean isRange) {
		this.isRange = isRange;
	}

	public final boolean isRange() {
		return isRange;
	}

	public void addUserRoles(List<String> userRoleNames_) {
		userRoleNames.addAll(userRoleNames_);
	}

	/**
	 * Any parameter with a meta object name passes without a role check; otherwise one shared role
	 * suffices, and an empty given set gives false.
	 */
	public boolean hasUserRoleAccess(Set<String> userRoleNames_) {
		if (metaObjectName != null) {
			return true;
		} else {
			Iterator<String> it = userRoleNames_.iterator();
			while (it.hasNext()) {
				if (userRoleNames.contains(it.next())) {
					return true;
				}
			}
		}
		return false;
	}

	public void addEmptyValueUserRoleNames(List<String> userRoleNames_) {
		emptyValueUserRoleNames.addAll(userRoleNames_);
	}

	/**
	 * True when any given role may use an empty value; an empty given set gives false.
	 */
	public boolean hasEmptyValueUserRoleAccess(Set<String> userRoleNames_) {
		Iterator<String> it = userRoleNames_.iterator();
		while (it.hasNext()) {
			if (emptyValueUserRoleNames.contains(it.next())) {
				return true;
			}
		}
		return false;
	}

	public final String getMetaObjectName() {
		return metaObjectName;
	}

	public final void setMetaObjectName(String metaObjectName) {
		this.metaObjectName = metaObjectName;
	}

	public final void addParameterConstraint(ParameterConstraint constraint) {
		if (constraints == null) {
			constraints = Lists.newArrayList();
		}
		constraints.add(constraint);
	}

	/**
	 * Null until the first constraint is added, which ObjectSecurity treats as full access.
	 */
	public final List<ParameterConstraint> getConstraints() {
		return constraints;
	}

	public final void addEnumValueUserRoleName(String enumValue,
			List<String> userRoleNames_) {
		if (enumValueUserRoleNames == null) {
			enumValueUserRoleNames = Maps.newLinkedHashMap();
		}
		// Role lists for the same enum value are merged into one set across calls rather than
		// replaced.
		Set<String> existingEnumValueUserRoleNames = enumValueUserRoleNames
				.get(enumValue);
		if (existingEnumValueUserRoleNames == null) {
			existingEnumValueUserRoleNames = Sets.newHashSet();
			enumValueUserRoleNames.put(enumValue, existingEnumValueUserRoleNames);
		}
		existingEnumValueUserRoleNames.addAll(userRoleNames_);
	}

	public final Map<String, Set<String>> getEnumValueUserRoleNames() {
		return enumValueUserRoleNames;
	}

	public final void addEnumParameterInfo(EnumConstant enumInfo) {
		if (enumInfos == null) {
			enumInfos = Maps.newLinkedHashMap();
		}
		enumInfos.put(enumInfo.getKey(), enumInfo);
	}

	public final EnumConstant getEnumParameterInfo(String key) {
		if (enumInfos != null) {
			return enumInfos.get(key);
		}
		return null;
	}

	/**
	 * Returns the live key set in insertion order, or null before any enum info is added.
	 */
	public final Set<String> getEnumParameterInfoKeys() {
		if (enumInfos != null) {
			return enumInfos.keySet();
		}
		return null;
	}

	public final void addBooleanUserRoleName(boolean value,
			List<String> userRoleNames_) {
		if (booleanUserRoleNames == null) {
			// Index 1 holds the roles for true and index 0 those for false; both sets are created
			// together, so after any add both getters return a set, and before any add both return
			// null.
			booleanUserRoleNames = new Set[2];
			booleanUserRoleNames[0] = Sets.newHashSet();
			booleanUserRoleNames[1] = Sets.newHashSet();
		}
		booleanUserRoleNames[value ? 1 : 0].addAll(userRoleNames_);
	}

	public final Set<String> getTrueBooleanUserRoleNames() {
		return getBooleanUserRoleNames(true);
	}

	public final Set<String> getFalseBooleanUserRoleNames() {
		return getBooleanUserRoleNames(false);
	}

	private final Set<String> getBooleanUserRoleNames(boolean value) {
		if (booleanUserRoleNames != null) {
			return booleanUserRoleNames[value ? 1 : 0];
		} else {
			return null;
		}
	}
}
