package com.dravivo.webui.export;

/**
 * A value of an exported grid cell as text, and whether it is a number or a date.
 */
public abstract class ExportFormattedValue {
	private final String value;

	protected ExportFormattedValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public boolean isNumericalValue() {
		return false;
	}

	public boolean isDateValue() {
		return false;
	}
}
