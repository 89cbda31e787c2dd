/*
 * Base for the FO writers: it keeps the target document and the template representator read from
 * it, and turns a widget's inline CSS into attributes of an FO element. rewriteCSSAttribute
 * lowercases and validates the style and, for PDF output, rewrites a few font families;
 * addCSSStyleToFOElement then splits it into name/value pairs and convertToFOAttributes sets each
 * one, translating vertical-align into FO alignment properties. The subclasses shown pass
 * rewriteCSSAttribute's result straight into addCSSStyleToFOElement.
 */
package com.dravivo.documentexporter.focomponents;

import com.dravivo.documentexporter.DocumentGenerator;
import com.dravivo.documentexporter.documents.FOBasedDocument;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

public class FOComponent {

	/** The document in which this object writes its FO representation */
	protected FOBasedDocument foBasedDocument;
	private DocumentTemplateRepresentator documentTemplateRepresentator;

	/**
	 * Initializes this object with the given parent document object.
	 * 
	 * @param parentDocument
	 */
	public FOComponent(FOBasedDocument parentDocument) {
		this.foBasedDocument = parentDocument;
		// Read once here and returned unchanged by getDocumentTemplateRepresentator.
		this.documentTemplateRepresentator = this.foBasedDocument.getDocumentTemplateRepresentator();
	}	

	/**
	 * Rewrites the given CSS attribute into a css attribute that can be used in
	 * the FO document
	 * 
	 * @param style
	 * @param widgetName
	 */

	protected String rewriteCSSAttribute(String style, String widgetName) {
		String fopCSS = null;

		// Null or empty styles come back as null, which addCSSStyleToFOElement skips.
		if (style != null && !"".equals(style)) {
			// Locale.ENGLISH keeps lowercasing independent of the default locale.
			fopCSS = style.toLowerCase(Locale.ENGLISH);
			Pattern plainCheck = Pattern.compile("[^:;]+:[^;]+");
			Matcher match = plainCheck.matcher(fopCSS);
			// find needs only one "name:value" somewhere, so "color:red;junk" passes while "junk"
			// alone fails.
			if (!match.find())
				throw new DravivoRuntimeException("The given CSS string for widget " + widgetName
						+ " is not valid. The string that fails validation: " + fopCSS);

			if (this.foBasedDocument.getDocType().equals(DocumentGenerator.DocType.PDF)) {
				// Map the known font families to the names used for PDF output
				StringBuffer sb = new StringBuffer();
				// The class matches anything but a semicolon, so the value runs to the next ";"
				// and must equal a known name apart from case; "font-family:times;color:red"
				// becomes "font-family:Times;color:red". Unmapped families keep their text, since
				// the next appendReplacement or appendTail copies it unchanged.
				Pattern p = Pattern.compile("font-family[ ]*:[ ]*([.[^;]]+)");
				Matcher m = p.matcher(fopCSS);
				while (m.find()) {
					String fontfam = m.group(1);
					if (fontfam.equalsIgnoreCase("times")) {
						m.appendReplacement(sb, "font-family:Times");
					} else if (fontfam.equalsIgnoreCase("courier")) {
						m.appendReplacement(sb, "font-family:Courier");
					} else if (fontfam.equalsIgnoreCase("helvetica")) {
						m.appendReplacement(sb, "font-family:Helvetica");
					}
				}
				m.appendTail(sb);

				fopCSS = sb.toString();
			}
		}

		return fopCSS;
	}
	/**
	 * Assumes the values of the css string are valid FO values.
	 * 
	 * @param fo_block
	 * @param style
	 * @param widgetName
	 */
	protected void addCSSStyleToFOElement(Element fo_block, String style, String widgetName) {

		if (style != null && !"".equals(style)) {
			String[] keyValuePairs = style.split(";");

			for (String keyValuePair : keyValuePairs) {
				if(keyValuePair.trim().equals(""))
					continue;
				
								
				int separatorIndex = keyValuePair.indexOf(":");
				// The colon must be followed by at least one character: "color:" fails (5+2 > 6)
				// while "color:r" passes (5+2 = 7).
				if(separatorIndex < 0 || (separatorIndex+2)> keyValuePair.length())
					throw new DravivoRuntimeException("Failed to parse css string '"+style+"' for widget "+widgetName);
					
				String attributeName = keyValuePair.substring(0,separatorIndex).trim();
				String attributeValue = keyValuePair.substring(separatorIndex+1, keyValuePair.length()).trim();				 
				
	 
				// A repeated name overwrites the earlier value, since setAttribute replaces it.
				convertToFOAttributes(fo_block, attributeName,attributeValue, widgetName);
			}
		}
	}

	private void convertToFOAttributes(Element fo_block, String attributeName, String attributeValue, String widgetName) {

		String foAttributeName = attributeName;
		String foAttributeValue = attributeValue;

		if (foAttributeName.equals("vertical-align")) {

			foAttributeName = "display-align";

			// Values are compared case-sensitively, which works for styles already lowercased by
			// rewriteCSSAttribute; anything but top, bottom or middle becomes auto with baseline
			// relative alignment.
			if (foAttributeValue.equals("top"))
				foAttributeValue = "before";
			else if (foAttributeValue.equals("bottom"))
				foAttributeValue = "after";
			else if (foAttributeValue.equals("middle"))
				foAttributeValue = "center";
			else {
				foAttributeValue = "auto";
				fo_block.setAttribute("relative-align", "baseline");
			}
		} 
	
		try {
			fo_block.setAttribute(foAttributeName, foAttributeValue);
		} catch (DOMException e) {
			throw new DravivoRuntimeException("Error during parsing custom style '" + attributeName
					+ "' with value '" + attributeValue + "' for widget " + widgetName, e);
		}

	}

	/**
	 * 
	 * @return the DocumentTemplateRepresentator of the parent document.
	 */
	protected DocumentTemplateRepresentator getDocumentTemplateRepresentator() {
		return documentTemplateRepresentator;
	}
}
