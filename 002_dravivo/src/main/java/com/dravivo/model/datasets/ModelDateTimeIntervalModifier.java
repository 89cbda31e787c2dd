/*
 * Six modifier constants, LAST through ALWAYS, in declaration order.
 */
package com.dravivo.model.datasets;

public enum ModelDateTimeIntervalModifier
{
	LAST, THIS, NEXT, PAST, FUTURE, ALWAYS
}
