/*
 * Renders a dynamic label widget as an fo:block filled from one attribute of the object the data
 * cache returns for the context object. generateFO styles the block, then appends an enum image
 * for enum members with IMAGE format, appends FO converted from the formatted value read as XHTML,
 * or sets the formatted value as plain text. The XHTML path wraps the value in an XHTML div, runs
 * it through a stylesheet compiled once into the static templates field, parses the result and
 * imports its first node into the target document.
 */
package com.dravivo.documentexporter.focomponents;

import com.dravivo.basis.component.LocalComponent;
import com.dravivo.core.CoreException;
import com.dravivo.core.objectmanagement.member.DravivoEnum;
import com.dravivo.documentexporter.DocumentGenerator;
import com.dravivo.documentexporter.documents.FOBasedDocument;
import com.dravivo.documentexporter.documents.XHTMLDocument;
import com.dravivo.documentexporter.model.documenttemplates.ModelDynamicLabel;
import com.dravivo.documentexporter.model.documenttemplates.ModelWidget;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;
import com.dravivo.util.paths.AttributePath;
import com.dravivo.webui.model.forms.ModelEnumFormat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.xerces.jaxp.DocumentBuilderFactoryImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DynamicLabel extends WidgetRepresentator {
	private final ModelDynamicLabel textContainer;
	private final ModelEnumFormat enumFormat;
	private final String style;
	private final Long contextObjectId;

	/**
	 * Initializes this DynamicLabel
	 * 
	 * @param compiledInterface
	 * @param documentInternal
	 * @param textContainer
	 */
	public DynamicLabel(LocalComponent compiledInterface, FOBasedDocument documentInternal,
			ModelWidget textContainer,Long contextObjectId) {
		super(compiledInterface, documentInternal);
		this.textContainer = (ModelDynamicLabel) textContainer;
		this.enumFormat = this.textContainer.getFormattingInfo().getEnumFormat();
		this.style = this.textContainer.getStyle().getStyleAsString();
		this.contextObjectId=contextObjectId;
	}

	

	@Override
	public Element generateFO() throws CoreException {
		
		Element fo_block = xmlDocument.createElement("fo:block");
		addCSSStyleToFOElement(fo_block,rewriteCSSAttribute(style,textContainer.getName()), textContainer.getName());
		
		
		IDravivoObject labelObject = getDocumentTemplateRepresentator().getDocumentDataCache().getDynamicLabelObject(contextObjectId,textContainer);
		
		AttributePath path = new AttributePath(this.textContainer.getAttributePath());
		// With no cached object the block is returned with only its style attributes.
		if(labelObject!=null) {
			IDravivoObjectMember<?> member = labelObject.getMember(context, path.getAttributeName());
			
			// Text output is used for every member that is not an enum, and for enums whose format
			// is anything but IMAGE.
			if(!(member instanceof DravivoEnum) || enumFormat!= ModelEnumFormat.IMAGE) {
				String content = getFormattedTextContent(member,
						this.textContainer.getFormattingInfo());
				if(textContainer.getRenderXHTML()) {
					Node element = parseHtml(content);
					// parseHtml returns null for null content, and then nothing is appended.
					if(element != null)
						fo_block.appendChild(element);
					
				}else {
					// Plain text gets the shared block and line-feed settings; setTextContent
					// replaces any children with a single text node.
					setBlockProperties(fo_block);
					setLineFeedTreatment(fo_block);
					fo_block.setTextContent(content);
				}
				
			}else {			
				Element enumImage = this.getEnumImage(member,labelObject.getType());
				if(enumImage != null)
					fo_block.appendChild(enumImage);
			}
		}
		
		return fo_block;
	}
	

	
	private Node parseHtml(String content) {
		if(content == null)
			return null;
		
		ILogNode log =  DocumentGenerator.getInstance().getLogManager().getLogNode("DocumentExporter");
		if(log.isTraceEnabled())
			log.trace("Adding custom content:\n"+ content);
		
		File dtd = new File(DocumentGenerator.getInstance().getRuntime().getConfiguration().getRuntimePath(), "lib");

		String dtdReference = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
				"<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"" + dtd.getAbsolutePath() + "/xhtml1-transitional.dtd\">";
		content = dtdReference + "<div xmlns=\"http://www.w3.org/1999/xhtml\">" + content + "</div>";

		
		try {
			// The compiled stylesheet is static, so it is loaded on first use and shared by every
			// DynamicLabel afterwards.
			if (templates == null) {
				templates = AccessController.doPrivileged(XHTMLDocument.initializeAndGetTemplates("inlinexhtml2fo.xsl", dtd));
			}
			
			ByteArrayOutputStream outputTargetStream = new ByteArrayOutputStream();
						
			AccessController.doPrivileged(transform(content, outputTargetStream) );
			
			DocumentBuilderFactory domFactory = new DocumentBuilderFactoryImpl();
			DocumentBuilder builder = domFactory.newDocumentBuilder();
			Document doc = builder.parse(new ByteArrayInputStream(outputTargetStream.toByteArray()));
			
			outputTargetStream.close();
			
			Node node=doc.getChildNodes().item(0);
			
			// Nodes parsed into another Document cannot be appended to xmlDocument directly, so
			// the first child is deep-copied into it with importNode.
			Node importedNode = xmlDocument.importNode(node, true);
			return importedNode;
		}catch (ParserConfigurationException  e) {
			throw new DravivoRuntimeException("Error processing XHTML", e);
		}catch (SAXException  e) {
			// A SAX error means the wrapped value did not parse, so the message names the widget
			// whose content caused it.
			throw new DravivoRuntimeException("Error processing XHTML in dynamic label '"+this.textContainer.getName()+"' that has 'Render XHTML' set to true. Is the XHTML valid?", e);
		} catch (IOException e) {
			throw new DravivoRuntimeException("Error processing XHTML",e);
		}
		
		
	}
	
	private static Templates templates;

	/**
	 * Each run creates a fresh Transformer from the shared Templates, since Templates may be
	 * shared while a Transformer serves one transformation at a time. The content is encoded as
	 * UTF-8 to match the declared encoding, and a TransformerException is rethrown unchecked
	 * because run cannot throw checked exceptions.
	 */
	private static PrivilegedAction<?> transform(final String content, final ByteArrayOutputStream outputTargetStream) {
		return new PrivilegedAction<Object>() {
			@Override
			public Object run() {
				try {
					Transformer transformer = DynamicLabel.templates.newTransformer();
					InputSource inputSource = new InputSource();
					inputSource.setEncoding("UTF-8");
					inputSource.setByteStream(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
					transformer.transform(new StreamSource(inputSource.getByteStream()),
							new StreamResult(outputTargetStream));
					
				} catch (TransformerException e) {
				
					throw new DravivoRuntimeException("Error processing XHTML",e);
				}
				return null;
			}
		};
	}
}
