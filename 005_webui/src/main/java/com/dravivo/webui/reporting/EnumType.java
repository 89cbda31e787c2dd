package com.dravivo.webui.reporting;

import java.util.ArrayList;
import java.util.List;

/**
 * The values of an enumeration column of a report, in order.
 */
public class EnumType {
	private final List<EnumConstant> enumConstants = new ArrayList<>();

	public void addEnumConstants(EnumConstant constant) {
		enumConstants.add(constant);
	}

	public List<EnumConstant> getEnumConstants() {
		return enumConstants;
	}
}
