package com.dravivo.documentexporter.documents;

import com.dravivo.core.CoreException;
import com.dravivo.documentexporter.DocumentGenerator;
import com.dravivo.documentexporter.focomponents.DocumentTemplateRepresentator;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;

import net.sf.saxon.TransformerFactoryImpl;

import org.apache.xerces.jaxp.DocumentBuilderFactoryImpl;
import org.w3c.dom.Document;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

/**
 * Part of the document generator model, in which a document can be generated from a {@link DocumentTemplateRepresentator}
 */
public abstract class FOBasedDocument
{

	/**
	 * Identity transformer, created with no stylesheet, so a transform copies its source to the
	 * result unchanged.
	 */
	protected Transformer transformer;

	private final DocumentGenerator.DocType docType;

	private DocumentTemplateRepresentator documentTemplateRepresentator;

	private Document xmlDocument = null;

	private DocumentBuilder docBuilder;

	private final TransformerFactory factory;

	/**
	 * Builds the DOM and transformer with Xerces and Saxon directly instead of through JAXP
	 * lookup. Configuration failures surface as DravivoRuntimeException.
	 */
	protected FOBasedDocument(DocumentGenerator.DocType docType)
	{
		try
		{
			docBuilder = new DocumentBuilderFactoryImpl().newDocumentBuilder();
		}
		catch (ParserConfigurationException pce)
		{
			throw new DravivoRuntimeException(pce);
		}
		factory = new TransformerFactoryImpl();
		this.docType = docType;

		xmlDocument = docBuilder.newDocument();
		try
		{
			transformer = factory.newTransformer();
		}
		catch (TransformerConfigurationException tce)
		{
			throw new DravivoRuntimeException(tce);
		}
	}

	/**
	 * @return the DocType that is going to be generated
	 */
	public DocumentGenerator.DocType getDocType()
	{
		return docType;
	}

	/**
	 * @return the current {@link DocumentTemplateRepresentator}
	 */
	public DocumentTemplateRepresentator getDocumentTemplateRepresentator()
	{
		return documentTemplateRepresentator;
	}

	/**
	 * @return the current {@link Document}
	 */
	public Document getXmlDocument()
	{
		return xmlDocument;
	}

	/**
	 * Generates an {@link InputStream} based on a {@link Document}
	 * @param document is the {@link Document} that has to be converter to an {@link InputStream}
	 * @return the generated {@link InputStream}
	 */
	protected abstract InputStream generateInputStream(Document document);

	/**
	 * Generates an {@link InputStream} based on a {@link DocumentTemplateRepresentator}
	 * @param representator the  {@link DocumentTemplateRepresentator} that has to be converter to an {@link InputStream}
	 * @return the generated {@link InputStream}
	 * @throws CoreException
	 */
	public final InputStream exportToInputStream(DocumentTemplateRepresentator representator) throws CoreException
	{
		// Stored before generating, because subclasses read PPI and page size through
		// getDocumentTemplateRepresentator while producing the stream.
		documentTemplateRepresentator = representator;
		if (xmlDocument.getDocumentElement() != null)
		{
			xmlDocument.removeChild(xmlDocument.getDocumentElement());
		}
		xmlDocument.appendChild(representator.generate());
		return generateInputStream(xmlDocument);
	}

	/**
	 * Converts a {@link Document} to an inputstream
	 * @param document the {@link Document} that needs to be converted
	 * @return the generated {@link InputStream}
	 */
	protected InputStream documentToXMLInputStream(Document document)
	{
		// Serializes through DOM Level 3 Load and Save. The writer receives characters, so "UTF-8"
		// only sets the encoding named in the XML declaration.
		DOMImplementationLS impl = (DOMImplementationLS) document.getImplementation().getFeature("LS", "3.0");
		LSSerializer serializer = impl.createLSSerializer();
		LSOutput output = impl.createLSOutput();
		output.setEncoding("UTF-8");
		StringWriter strWriter = new StringWriter();
		output.setCharacterStream(strWriter);
		serializer.write(document, output);

		String xml = strWriter.toString();
		// The check keeps the whole FO text from being concatenated into a message when tracing is
		// off.
		final ILogNode logNode = DocumentGenerator.getInstance().getLogManager().getLogNode("DocumentExporter");
		if (logNode.isTraceEnabled())
		{
			logNode.trace("Generated XSL-FO file:\n" + xml);
		}
		try
		{
			// Encodes with the same charset the declaration names, so a parser reading these bytes
			// decodes them correctly. Java requires UTF-8 support, so the catch is not expected to
			// run.
			return new ByteArrayInputStream(xml.getBytes("UTF-8"));
		}
		catch (UnsupportedEncodingException ex)
		{
			throw new DravivoRuntimeException(ex);
		}
	}

}
