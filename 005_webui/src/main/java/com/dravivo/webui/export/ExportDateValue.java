package com.dravivo.webui.export;

import java.text.DateFormat;

/**
 * A date as text in the given format, which also reads it back; localized dates are in the
 * user's time zone, others in UTC.
 */
public class ExportDateValue extends ExportFormattedValue {
	private final DateFormat format;
	private final boolean localize;

	public ExportDateValue(String value, DateFormat format, boolean localize) {
		super(value);
		this.format = format;
		this.localize = localize;
	}

	public DateFormat getFormat() {
		return format;
	}

	public boolean shouldLocalize() {
		return localize;
	}

	@Override
	public boolean isDateValue() {
		return true;
	}
}
