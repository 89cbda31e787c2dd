package com.dravivo.connectionbus.retrieve.parameters;

/**
 * Tells which getters of ParameterValueInfo hold the value. COMMON uses getValue, RANGE uses the
 * two range values, and COLLECTION uses getCollectionValues.
 */
public enum ParameterType {
	// Common value result type
	COMMON,

	// Range value result type
	RANGE,

	// Collection value result type
	COLLECTION
}
