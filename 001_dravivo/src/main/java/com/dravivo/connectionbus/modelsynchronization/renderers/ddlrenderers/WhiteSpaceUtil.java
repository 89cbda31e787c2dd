package com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers;

/**
 * Indentation helpers for the toString(int) dumps of the schema and mapping classes.
 */
public class WhiteSpaceUtil {

	public static StringBuilder addTabs(StringBuilder text, int count) {
		for (int i = 0; i < count; i++)
			text.append('\t');
		return text;
	}

	public static StringBuilder addNewLine(StringBuilder text) {
		return text.append(System.lineSeparator());
	}

	public static StringBuilder addNewLineWithTabs(StringBuilder text, int count) {
		return addTabs(addNewLine(text), count);
	}
}
