/*
 * Whether a widget shows an enumeration value as text or as an image.
 */
package com.dravivo.webui.model.forms;

public enum ModelEnumFormat
{
	TEXT, IMAGE
}
