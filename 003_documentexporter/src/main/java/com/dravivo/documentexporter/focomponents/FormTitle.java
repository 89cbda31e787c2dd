/*
 * Renders a form title as one fo:block holding the caption translated by the template
 * representator and styled from the widget's CSS.
 */
package com.dravivo.documentexporter.focomponents;

import com.dravivo.basis.component.LocalComponent;
import com.dravivo.documentexporter.documents.FOBasedDocument;
import com.dravivo.documentexporter.model.documenttemplates.ModelTitle;
import com.dravivo.documentexporter.model.documenttemplates.ModelWidget;

import org.w3c.dom.Element;

public class FormTitle extends WidgetRepresentator {

	private final ModelTitle title;
	
	public FormTitle(LocalComponent compiledInterface,
			FOBasedDocument documentInternal, ModelWidget title) {
		
		super(compiledInterface, documentInternal);
		this.title = (ModelTitle) title;
	}

	@Override
	public Element generateFO() {
		String content = this.getCaption(); 
		
		Element foBlock=xmlDocument.createElement("fo:block");		
		
			addCSSStyleToFOElement(foBlock,rewriteCSSAttribute(this.title.getStyle().getStyleAsString(),this.title.getName()), this.title.getName());
		
		
		foBlock.setTextContent(content);
						
		return foBlock;
	}

	/**
	 * Resolves the title's caption through the representator's language-dependent content, the
	 * same text generateFO puts into the block.
	 */
	public String getCaption() {	
		return this.getDocumentTemplateRepresentator()
				.getLanguageDependentContent(this.title.getCaption());
	}

}
