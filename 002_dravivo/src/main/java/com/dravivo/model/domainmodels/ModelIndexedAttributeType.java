/*
 * NORMAL, CREATEDDATE or CHANGEDDATE; index entries default to NORMAL.
 */
package com.dravivo.model.domainmodels;

public enum ModelIndexedAttributeType
{
	NORMAL,
	CREATEDDATE,
	CHANGEDDATE
}
