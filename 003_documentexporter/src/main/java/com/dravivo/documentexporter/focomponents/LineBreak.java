/*
 * Emits an fo:block containing one newline, which yields an empty line in the output.
 */
package com.dravivo.documentexporter.focomponents;

import com.dravivo.basis.component.LocalComponent;
import com.dravivo.documentexporter.documents.FOBasedDocument;
import com.dravivo.documentexporter.model.documenttemplates.ModelLineBreak;
import com.dravivo.documentexporter.model.documenttemplates.ModelWidget;

import org.w3c.dom.Element;

public class LineBreak extends WidgetRepresentator {

	private final ModelLineBreak lineBreak;
	
	public LineBreak(LocalComponent compiledInterface,	FOBasedDocument documentInternal, ModelWidget lineBreak) {
		super(compiledInterface, documentInternal);
		this.lineBreak=(ModelLineBreak) lineBreak;
	}

	@Override
	public Element generateFO() {
		
		Element text=xmlDocument.createElement("fo:block");
		text.appendChild(xmlDocument.createTextNode("\n"));
		// XSL-FO treats line feeds as spaces by default, so preserve is needed for the newline to
		// start a new line instead of collapsing.
		text.setAttribute("linefeed-treatment","preserve");
		
		return text;
	}

}
