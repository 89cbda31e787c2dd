/*
 * Functions of an aggregate row of a basic report; SUM is the default.
 */
package com.dravivo.webui.model.reports;

public enum ModelAggregateFunctionEnum
{
	AVERAGE, COUNT, MAXIMUM, MINIMUM, SUM
}
