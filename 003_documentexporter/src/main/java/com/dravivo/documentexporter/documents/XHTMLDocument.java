/*
 * Renders the FO document to HTML with the fo2html.xsl stylesheet from the runtime lib folder. The
 * stylesheet is compiled once into a static Templates shared by all instances. Each instance
 * creates its own Transformer from it, and generateInputStream uses that Transformer to turn the
 * serialized DOM into HTML bytes held in memory.
 */
package com.dravivo.documentexporter.documents;

import com.dravivo.documentexporter.DocumentGenerator;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.TransformerFactoryImpl;

import org.w3c.dom.Document;

/**
 * Part of the document generator model, in which a HTML document is generated from a {@link DocumentTemplateRepresentator}
 */
public class XHTMLDocument extends FOBasedDocument
{
	/**
	 * Hides the inherited field of the same name. Code in this class reads the stylesheet
	 * transformer, not the base class's.
	 */
	protected Transformer transformer;

	/**
	 * Runs when the class is initialized. A missing stylesheet or a compile error throws from the
	 * initializer, and the class then fails to initialize.
	 */
	private static Templates templates = AccessController.doPrivileged(initializeAndGetTemplates("fo2html.xsl", new File(DocumentGenerator.getInstance().getRuntime().getConfiguration().getRuntimePath(), "lib")));

	public XHTMLDocument()
	{
		super(DocumentGenerator.DocType.HTML);
		try
		{
			transformer = templates.newTransformer();
		}
		catch (TransformerConfigurationException tce)
		{
			throw new DravivoRuntimeException(tce);
		}
	}

	@Override
	protected InputStream generateInputStream(Document document)
	{
		InputStream xmlStream = documentToXMLInputStream(document);
		final ByteArrayOutputStream htmlBAOS = new ByteArrayOutputStream();
		try
		{
			transformer.transform(new StreamSource(xmlStream), new StreamResult(htmlBAOS));
			xmlStream.close();
			htmlBAOS.close();
		}
		catch (Exception e)
		{
			throw new DravivoRuntimeException(e);
		}
		return new ByteArrayInputStream(htmlBAOS.toByteArray());
	}

	public static PrivilegedAction<Templates> initializeAndGetTemplates(final String xsltFileName, final File libPath)
	{
		return new PrivilegedAction<Templates>()
		{

			@Override
			public Templates run()
			{
				try
				{
					File transSource = new File(libPath, xsltFileName);
					// Checked up front so that a missing file produces a message naming it rather
					// than a transformer error.
					if (!transSource.exists())
					{
						throw new DravivoRuntimeException("XSLT file '" + xsltFileName + "' not found.");
					}
					TransformerFactory transformerFactory = new TransformerFactoryImpl();
					return transformerFactory.newTemplates(new StreamSource(transSource));
				}
				catch (TransformerConfigurationException tce)
				{
					throw new DravivoRuntimeException(tce);
				}
			}
		};
	}
}
