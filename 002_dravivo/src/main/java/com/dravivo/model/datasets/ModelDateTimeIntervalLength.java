/*
 * Six interval lengths, DAY through YEAR, in declaration order.
 */
package com.dravivo.model.datasets;

public enum ModelDateTimeIntervalLength
{
	DAY, WEEK, PERIOD, MONTH, QUARTER, YEAR
}
