/*
 * Date formats of a widget; DateFormatHelper passes on each one's lowercase name.
 */
package com.dravivo.webui.model.forms;

public enum ModelDateFormat
{
	DATE, TIME, DATETIME, CUSTOM
}
