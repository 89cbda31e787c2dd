/*
 * How a report column or a chart's x axis formats its values.
 */
package com.dravivo.webui.model.reports;

public enum ModelColumnFormat
{
	DEFAULT, WEEKDAYNAME, MONTHNAME
}
