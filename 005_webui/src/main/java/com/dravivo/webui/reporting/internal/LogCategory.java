/*
 * Holds the category name "Reporting" as a shared string constant.
 */
package com.dravivo.webui.reporting.internal;

public class LogCategory {
	public static final String REPORTING = "Reporting";
}
