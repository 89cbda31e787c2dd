/*
 * The two levels that the SecurityLevel property of the model file accepts.
 */
package com.dravivo.model.security;

public enum ModelSecurityLevel
{
	CHECKNOTHING,
	CHECKEVERYTHING
}
