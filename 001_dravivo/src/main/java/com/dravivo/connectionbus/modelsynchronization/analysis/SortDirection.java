/*
 * Sort order of an indexed column: ascending or descending.
 */
package com.dravivo.connectionbus.modelsynchronization.analysis;

public enum SortDirection {
	ASC, DESC;
}
