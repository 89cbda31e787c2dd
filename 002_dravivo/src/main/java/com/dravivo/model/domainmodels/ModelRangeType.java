/*
 * GREATERTHANOREQUALTO, SMALLERTHANOREQUALTO or BETWEEN; range rules default to BETWEEN.
 */
package com.dravivo.model.domainmodels;

public enum ModelRangeType
{
	GREATERTHANOREQUALTO,
	SMALLERTHANOREQUALTO,
	BETWEEN
}
