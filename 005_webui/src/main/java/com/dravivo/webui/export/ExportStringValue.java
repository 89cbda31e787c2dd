/*
 * Text of an exported grid cell that is neither number nor date.
 */
package com.dravivo.webui.export;

public class ExportStringValue extends ExportFormattedValue {
	public ExportStringValue(String value) {
		super(value);
	}
}
