/*
 * Stand-in for the XMLmind XSL-FO converter (com.xmlmind.fo.converter.Converter), a vendor library
 * that is not on Maven Central and can't be had here. It holds only the members that
 * XFCDocument calls; convert refuses every output format (wml, docx, rtf, odt), so DOC, DOCX, RTF and
 * ODT exports fail with this message instead of producing a document.
 */
package com.xmlmind.fo.converter;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.InputSource;

public class Converter {
	private final Map<String, String> properties = new HashMap<>();

	public void setProperty(String name, String value) {
		properties.put(name, value);
	}

	public void convert(InputSource input, OutputDestination output) throws Exception {
		throw new UnsupportedOperationException("The XSL-FO converter for output format '" + properties.get("outputFormat")
			+ "' is not available in this installation");
	}
}
