/*
 * Converts the FO document with the XMLmind converter into the format chosen by the doc type given
 * at construction. The DOM is serialized to XML, copied by the inherited transformer into a
 * buffer, and that buffer is fed to the converter. The converter's output is returned as an
 * in-memory stream.
 */
package com.dravivo.documentexporter.documents;

import com.dravivo.documentexporter.DocumentGenerator;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.xmlmind.fo.converter.Converter;
import com.xmlmind.fo.converter.OutputDestination;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Part of the document generator model, in which a Microsoft Word, RTF or OpenDocument document is generated from a {@link DocumentTemplateRepresentator}
 * This implementation uses the XMLmind XSL formatting converter.
 */
public class XFCDocument extends FOBasedDocument
{

	public XFCDocument(DocumentGenerator.DocType docType)
	{
		super(docType);
	}

	@Override
	protected InputStream generateInputStream(Document document)
	{
		InputStream xmlStream = documentToXMLInputStream(document);
		ByteArrayOutputStream base64OutputStream = new ByteArrayOutputStream();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		String outputFormat;
		// Maps the doc type to the converter's output format name. Any other type, such as PDF or
		// HTML, reaches the default branch and fails before any conversion work.
		switch (getDocType())
		{
		case DOC:
			outputFormat = "wml";
			break;
		case DOCX:
			outputFormat = "docx";
			break;
		case RTF:
			outputFormat = "rtf";
			break;
		case ODT:
			outputFormat = "odt";
			break;
		default:
			throw new DravivoRuntimeException(getDocType().toString() + " is an unrecognized document format for an XFC document");
		}
		try
		{
			transformer.transform(new StreamSource(xmlStream), new StreamResult(baos));
			Converter converter = new Converter();
			converter.setProperty("outputFormat", outputFormat);
			// The resolution comes from the representator set by exportToInputStream, written as a
			// decimal string.
			converter.setProperty("imageResolution", String.valueOf(getDocumentTemplateRepresentator().getPPI()));
			// RTF gets no outputEncoding property, while the other three formats are written as
			// UTF-8.
			if (getDocType() != DocumentGenerator.DocType.RTF)
			{
				converter.setProperty("outputEncoding", java.nio.charset.StandardCharsets.UTF_8.name());
			}
			converter.convert(new InputSource(new ByteArrayInputStream(baos.toByteArray())), new OutputDestination(base64OutputStream));
			xmlStream.close();
			baos.close();

		}
		catch (Exception e)
		{
			// Any failure, including checked converter exceptions, reaches the caller as an
			// unchecked DravivoRuntimeException.
			throw new DravivoRuntimeException(e);
		}
		return new ByteArrayInputStream(base64OutputStream.toByteArray());
	}
}
