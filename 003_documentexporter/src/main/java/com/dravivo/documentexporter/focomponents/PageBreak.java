/*
 * Emits an empty fo:block with break-after set to page, so whatever follows starts on a new page.
 */
package com.dravivo.documentexporter.focomponents;

import com.dravivo.basis.component.LocalComponent;
import com.dravivo.documentexporter.documents.FOBasedDocument;
import com.dravivo.documentexporter.model.documenttemplates.ModelPageBreak;
import com.dravivo.documentexporter.model.documenttemplates.ModelWidget;

import org.w3c.dom.Element;

public class PageBreak extends WidgetRepresentator {

	private final ModelPageBreak pageBreak;
	
	public PageBreak(LocalComponent mainFile,
			FOBasedDocument internalDocument, ModelWidget pageBreak) {
		
		super(mainFile, internalDocument);
		
		this.pageBreak = (ModelPageBreak) pageBreak;
	}

	@Override
	public Element generateFO() {
		
		Element pageBreak =  xmlDocument.createElement("fo:block");
		// The block carries no content; only this attribute matters, forcing the break right after
		// the block's place in the flow.
		pageBreak.setAttribute("break-after", "page");
		
		return pageBreak;
	}

}
