/*
 * REFERENCE or REFERENCESET; a new association defaults to REFERENCE.
 */
package com.dravivo.model.domainmodels;

public enum ModelAssociationType
{
	REFERENCE,
	REFERENCESET
}
