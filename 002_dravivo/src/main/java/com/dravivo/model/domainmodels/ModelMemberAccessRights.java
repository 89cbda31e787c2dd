/*
 * NONE, READONLY or READWRITE; member accesses default to NONE.
 */
package com.dravivo.model.domainmodels;

public enum ModelMemberAccessRights
{
	NONE,
	READONLY,
	READWRITE
}
