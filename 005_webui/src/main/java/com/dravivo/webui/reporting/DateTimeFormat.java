package com.dravivo.webui.reporting;

/**
 * How a report shows a date column: as a date, or as the name of its weekday or month.
 */
public enum DateTimeFormat {
	DEFAULT, WEEKDAY_NAME, MONTH_NAME
}
