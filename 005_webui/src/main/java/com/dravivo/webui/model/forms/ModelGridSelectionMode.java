/*
 * Selection modes of a grid; MULTI and SIMPLEMULTI both count as multi-select.
 */
package com.dravivo.webui.model.forms;

public enum ModelGridSelectionMode
{
	NONE, SINGLE, MULTI, SIMPLEMULTI
}
