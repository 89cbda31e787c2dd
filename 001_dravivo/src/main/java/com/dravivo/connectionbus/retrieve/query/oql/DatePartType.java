/*
 * Lists the date parts a query can name, from YEAR down to MILLISECOND.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

public enum DatePartType {
	YEAR, QUARTER, MONTH, DAYOFYEAR, DAY, WEEK, WEEKDAY, HOUR, MINUTE, SECOND, MILLISECOND
}
