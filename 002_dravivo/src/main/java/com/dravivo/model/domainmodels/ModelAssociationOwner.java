/*
 * Two owner choices, DEFAULT and BOTH; associations start with DEFAULT.
 */
package com.dravivo.model.domainmodels;

public enum ModelAssociationOwner
{
	DEFAULT,
	BOTH
}
