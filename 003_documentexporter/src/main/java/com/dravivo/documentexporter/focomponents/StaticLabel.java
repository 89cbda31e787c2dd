package com.dravivo.documentexporter.focomponents;

import com.dravivo.basis.component.LocalComponent;
import com.dravivo.documentexporter.DocumentGenerator;
import com.dravivo.documentexporter.documents.FOBasedDocument;
import com.dravivo.documentexporter.model.documenttemplates.ModelStaticLabel;
import com.dravivo.documentexporter.model.documenttemplates.ModelWidget;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class StaticLabel extends WidgetRepresentator {

	private final ModelStaticLabel label;
	private static final String PAGE_NUMBER_TOKEN = "[%pageNumber%]"; //$NON-NLS-1$
	private static final String TOTAL_PAGE_COUNT_TOKEN = "[%totalPageCount%]"; //$NON-NLS-1$


	public StaticLabel(LocalComponent compiledInterface, FOBasedDocument documentInternal, ModelWidget staticLabel) {
		
		super(compiledInterface, documentInternal);
		this.label = (ModelStaticLabel) staticLabel;
	}

	@Override
	public Element generateFO() {

		Element element =  xmlDocument.createElement("fo:block"); //$NON-NLS-1$
		setBlockProperties(element);
		setLineFeedTreatment(element);
		addCSSStyleToFOElement(element,rewriteCSSAttribute(this.label.getStyle().getStyleAsString(),this.label.getName()), this.label.getName());

		String text = getDocumentTemplateRepresentator().getLanguageDependentContent(this.label.getCaption()).replace("\r\n", "\n"); //$NON-NLS-1$ //$NON-NLS-2$

		if (text.indexOf(PAGE_NUMBER_TOKEN) > -1 || text.indexOf(TOTAL_PAGE_COUNT_TOKEN) > -1) {
			if (getDocumentTemplateRepresentator().foBasedDocument.getDocType() == DocumentGenerator.DocType.HTML)
				element.setTextContent(text);
			else
				setLineElements(element, text);
		} else {
			element.setTextContent(text);
		}

		return element;
	}


	/**
	 * <p>Creates a tree of Elements:
	 * <ul>
	 * <li> text
	 * <li> &lt;fo:page-number /&gt;
	 * <li> text
	 * <li> &lt;fo:page-number-citation /&gt;
	 * <li> text
	 * </ul>
	 * in the given parent Element based on the given input text, which should contain a number of
	 * [%pageNumber%] and/or [%totalPageCount%] tokens.
	 * </p>
	 * @param parent the element to which the tree of children should be appended
	 * @param inputText The caption text of the label.
	 */
	private void setLineElements(Element parent, String inputText) {

		/* Plain text is easier to work with */
		List<String> children = new ArrayList<String>();
		for (String pageNumberLevel : StringUtils.splitByWholeSeparatorPreserveAllTokens(inputText, PAGE_NUMBER_TOKEN)) {
			for (String totalPageCountSplit : StringUtils.splitByWholeSeparatorPreserveAllTokens(pageNumberLevel, TOTAL_PAGE_COUNT_TOKEN)) {
				children.add(totalPageCountSplit);
				children.add(TOTAL_PAGE_COUNT_TOKEN);
			}
			/* remove last token since the last edge is not a token */
			if (StringUtils.splitByWholeSeparatorPreserveAllTokens(pageNumberLevel, TOTAL_PAGE_COUNT_TOKEN).length > 0)
				children.remove(children.size() - 1);

			children.add(PAGE_NUMBER_TOKEN);
		}
		/* remove last token since the last edge is not a token */

		if (StringUtils.splitByWholeSeparatorPreserveAllTokens(inputText, PAGE_NUMBER_TOKEN).length > 0)
			children.remove(children.size() - 1);

		Document foDocument = foBasedDocument.getXmlDocument();

		for (String text : children) {

			if (text.equals(PAGE_NUMBER_TOKEN)) {
				parent.appendChild(foDocument.createElement("fo:page-number")); //$NON-NLS-1$
			} else if (text.equals(TOTAL_PAGE_COUNT_TOKEN)) {
				Element totalCountElement = foDocument.createElement("fo:page-number-citation"); //$NON-NLS-1$
				totalCountElement.setAttribute("ref-id", "terminator"); //$NON-NLS-1$ //$NON-NLS-2$
				parent.appendChild(totalCountElement);
			} else {
				parent.appendChild(xmlDocument.createTextNode(text));
			}
		}
	}

}
