/*
 * Three delete choices; ModelDeleteBehavior defaults both sides to DELETEMEBUTKEEPREFERENCES.
 */
package com.dravivo.model.domainmodels;

public enum ModelDeletingBehavior
{
	DELETEMEANDREFERENCES,
	DELETEMEBUTKEEPREFERENCES,
	DELETEMEIFNOREFERENCES
}
