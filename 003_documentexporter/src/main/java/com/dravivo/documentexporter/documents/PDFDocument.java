/*
 * Renders the FO document to PDF bytes with Apache FOP. Under a lock on the instance,
 * generateInputStream rebuilds the FOP factory, serializes the DOM to XML and runs it through the
 * inherited transformer into FOP's SAX handler, buffering the PDF in memory. The fopFactory field
 * is written by the createFopFactory action and read by the generate action, so those two actions
 * must run in that order.
 */
package com.dravivo.documentexporter.documents;

import com.dravivo.documentexporter.DocumentGenerator;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopConfParser;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.FopFactoryBuilder;
import org.apache.fop.apps.io.InternalResourceResolver;
import org.apache.fop.apps.io.ResourceResolverFactory;
import org.apache.fop.fonts.FontManager;
import org.apache.poi.util.IOUtils;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Part of the document generator model, in which a PDF file is generated from a {@link DocumentTemplateRepresentator}
 */
public class PDFDocument extends FOBasedDocument
{
	private final ILogNode logNode;

	/**
	 * Rebuilt on each generateInputStream call, because buildFopFactory reads page size and
	 * resolution from the current template representator.
	 */
	private FopFactory fopFactory;

	public PDFDocument(ILogNode logNode)
	{
		super(DocumentGenerator.DocType.PDF);
		this.logNode = logNode;
	}

	@Override
	protected InputStream generateInputStream(Document document)
	{
		// The lock keeps a concurrent call on this instance from replacing fopFactory between its
		// creation and its use.
		synchronized (this)
		{
			AccessController.doPrivileged(createFopFactory());
			InputStream xmlStream = documentToXMLInputStream(document);
			final ByteArrayOutputStream pdfBAOS = new ByteArrayOutputStream();
			BufferedOutputStream output = new BufferedOutputStream(pdfBAOS);
			try
			{
				AccessController.doPrivileged(generate(output, xmlStream));
			}
			catch (PrivilegedActionException e)
			{
				// PrivilegedActionException carries the checked exception thrown by run. A runtime
				// cause is rethrown as is, and any other cause is wrapped in
				// DravivoRuntimeException.
				Throwable cause = e.getCause();
				if (cause != null)
				{
					if (cause instanceof RuntimeException)
					{
						throw (RuntimeException) cause;
					}
					else
					{
						throw new DravivoRuntimeException(cause);
					}
				}
				throw new DravivoRuntimeException(e);
			}
			finally
			{
				// On success the action has already closed output. These calls cover the paths
				// where the transform failed.
				IOUtils.closeQuietly(output);
				IOUtils.closeQuietly(pdfBAOS);
				IOUtils.closeQuietly(xmlStream);
			}
			// Reading after close works because closing a ByteArrayOutputStream has no effect on
			// its bytes.
			return new ByteArrayInputStream(pdfBAOS.toByteArray());
		}
	}

	private PrivilegedExceptionAction<?> generate(final BufferedOutputStream output, final InputStream xmlStream)
	{
		return new PrivilegedExceptionAction<Object>()
		{
			@Override
			public Object run() throws FOPException, TransformerException, IOException
			{

				FOUserAgent foUserAgent = fopFactory.newFOUserAgent();
				// A new listener is created for each run, so repeated font messages are filtered
				// per document, not across documents.
				foUserAgent.getEventBroadcaster().addEventListener(new LoggingEventHandler(logNode));

				Fop fop = fopFactory.newFop("application/pdf", foUserAgent, output);

				SAXResult res = new SAXResult(fop.getDefaultHandler());

				transformer.transform(new StreamSource(xmlStream), res);
				// Closing flushes the buffered PDF bytes into pdfBAOS before the caller copies
				// them.
				output.close();
				return null;
			}
		};
	}

	private PrivilegedAction<?> createFopFactory()
	{
		return new PrivilegedAction<Object>()
		{
			public FopFactory run()
			{
				final ILogNode logNode = DocumentGenerator.getInstance().getLogManager().getLogNode("DocumentExporter");
				try
				{
					File resourcesPath = DocumentGenerator.getInstance().getRuntime().getConfiguration().getResourcesPath();
					File libPath = new File(DocumentGenerator.getInstance().getRuntime().getConfiguration().getRuntimePath(), "lib");
					File fopConfigFile = new File(resourcesPath, "fop.xconf");
					// fop.xconf is looked up in the resources path first and in the runtime lib
					// folder second. Its URI becomes the base for resolving font resources.
					if (!fopConfigFile.exists())
					{
						fopConfigFile = new File(libPath, "fop.xconf");
					}
					URI fopHome = fopConfigFile.toURI();
					FopConfParser fopConfParser = new FopConfParser(fopConfigFile);
					FopFactoryBuilder fbuilder = fopConfParser.getFopFactoryBuilder();
					FontManager fontManager = fbuilder.getFontManager();
					InternalResourceResolver defaultResourceResolver = ResourceResolverFactory.createDefaultInternalResourceResolver(fopHome);
					fontManager.setResourceResolver(defaultResourceResolver);
					fopFactory = buildFopFactory(fbuilder);

				}
				catch (SAXException e)
				{
					// Only a warning is logged. fopFactory is built with default settings on this path.
					logNode.warn("Could not load FOP library config file: " + e.getMessage() + ". Custom settings won't be loaded.");
					fopFactory = buildFopFactory(new FopFactoryBuilder(DocumentGenerator.getInstance().getRuntime().getConfiguration().getResourcesPath().toURI()));
				}
				catch (IOException e)
				{
					// Same fallback as the SAXException branch: a factory based on the resources
					// path, without custom settings.
					logNode.warn("Could not load FOP library config file: " + e.getMessage() + ". Custom settings won't be loaded.");
					fopFactory = buildFopFactory(new FopFactoryBuilder(DocumentGenerator.getInstance().getRuntime().getConfiguration().getResourcesPath().toURI()));
				}
				return null;
			}
		};
	}

	/**
	 * Applies the current template's resolution and page size to the builder, so
	 * exportToInputStream must have set the representator first. If getWidthInInch returns 8.5,
	 * the page width becomes "8.5in".
	 */
	private FopFactory buildFopFactory(FopFactoryBuilder fbuilder)
	{
		fbuilder.setStrictFOValidation(true);
		fbuilder.setSourceResolution(getDocumentTemplateRepresentator().getPPI());
		fbuilder.setPageHeight(getDocumentTemplateRepresentator().getHeightInInch() + "in");
		fbuilder.setPageWidth(getDocumentTemplateRepresentator().getWidthInInch() + "in");
		return fbuilder.build();
	}
}
