/*
 * Text of an exported grid cell that reports itself as a number.
 */
package com.dravivo.webui.export;

public class ExportNumericalValue extends ExportFormattedValue {
	public ExportNumericalValue(String value) {
		super(value);
	}

	@Override
	public boolean isNumericalValue() {
		return true;
	}
}
