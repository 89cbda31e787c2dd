/*
 * Stand-in for the XMLmind XSL-FO converter's output destination (see Converter.java beside it):
 * the stream the converted document would be written to.
 */
package com.xmlmind.fo.converter;

import java.io.OutputStream;

public class OutputDestination {
	private final OutputStream outputStream;

	public OutputDestination(OutputStream outputStream) {
		this.outputStream = outputStream;
	}
}
