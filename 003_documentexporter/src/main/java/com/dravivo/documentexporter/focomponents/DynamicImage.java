/*
 * Renders a dynamic image widget as an fo:external-graphic element whose src is built from image
 * bytes. generateFO sizes the element, asks the document data cache for the image object tied to
 * the context object, and getImageSource turns that object into a source string. getImageStream
 * reads the object's stored image, falling back to the template's default image when the object is
 * null or reading fails, and both paths update the imageFormat field that is then passed to the
 * source builder.
 */
package com.dravivo.documentexporter.focomponents;

import com.dravivo.basis.component.LocalComponent;
import com.dravivo.core.CoreException;
import com.dravivo.documentexporter.DocumentGenerator;
import com.dravivo.documentexporter.documents.FOBasedDocument;
import com.dravivo.documentexporter.model.documenttemplates.ModelDynamicImageViewer;
import com.dravivo.documentexporter.model.documenttemplates.ModelWidget;
import com.dravivo.logging.ILogNode;
import com.dravivo.model.images.ModelImage;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

public class DynamicImage extends WidgetRepresentator {

	private final ModelDynamicImageViewer image;
	/**
	 * Starts as "jpeg" and is overwritten while the stream is obtained, so it must be read only
	 * after getImageStream returns, as getImageSource does.
	 */
	private String imageFormat = "jpeg";
	private final Long contextObjectId;
	
	private final ILogNode logger = DocumentGenerator.getInstance().getLogManager().getLogNode("DocumentExporter");				

	public DynamicImage(LocalComponent component,
			FOBasedDocument foBasedDocument, ModelWidget image,Long contextObjectId) {
		super(component, foBasedDocument);
		this.image = (ModelDynamicImageViewer) image;
		this.contextObjectId=contextObjectId;
	}

	
	@Override
	Element generateFO() throws CoreException, DOMException {
		
		Element imageElement = xmlDocument.createElement("fo:external-graphic");	
		setImageSize(imageElement, image.getHeight(), image.getWidth());
		
		IDravivoObject imageObject = getDocumentTemplateRepresentator().getDocumentDataCache().getDynamicImageObject(contextObjectId,image);
		imageElement.setAttribute("src", getImageSource(imageObject));

		return imageElement;
	}

	/**
	 * Uses the given image object to fetch the image data and builds the image source from it.
	 * Falls back to the default image when there is no object or its image can't be read.
	 */
	private String getImageSource(IDravivoObject imageObject) {		
		String src = null;
		// try-with-resources closes the stream once the source string is built; an IOException,
		// including one raised on close, is rethrown as an unchecked DravivoRuntimeException.
		try (InputStream imageStream = getImageStream(imageObject);){
			src = getImageSource(imageStream, this.imageFormat);
		} catch (IOException e) {
			throw new DravivoRuntimeException(e);
		}
		return src;
	}

	private InputStream getDefaultImageStream() {
		InputStream imageStream = null;				

		ModelImage dynamicImage = (ModelImage) getDocumentTemplateRepresentator()
				.getImages().get(image.getDefaultImage());

		if (dynamicImage != null) {
			// The default image's own format replaces any value taken from a file name, with "jpg"
			// normalized to "jpeg" below.
			imageFormat = dynamicImage.getFormat();
			if (imageFormat != null && imageFormat.toLowerCase().equals("jpg")) {
				imageFormat = "jpeg";
			}
			imageStream = new ByteArrayInputStream(dynamicImage.getImageData());
			try {
				imageStream.reset();
			} catch (IOException e) {
				throw new DravivoRuntimeException(e);
			}
		}
		return imageStream;
	}

	private InputStream getImageStream(IDravivoObject dynamicImageObject) {
		InputStream imageStream;
		if (dynamicImageObject == null) {
			imageStream = getDefaultImageStream();
		} else {
			String name =(String) dynamicImageObject.getValue(context, "Name");
			if (name != null) {
				// Only a dot after the first character counts, so "scan.JPG" yields "JPG", which
				// becomes "jpeg" below, while ".png" or a name without a dot keeps the previous
				// format.
				if (name.lastIndexOf(".") > 0) {
					imageFormat = name.substring(name.lastIndexOf(".") + 1);
				}
			}
			if (imageFormat != null && imageFormat.toLowerCase().equals("jpg")) {
				imageFormat = "jpeg";
			}
			try {
				imageStream = core.getImage(context, dynamicImageObject, image.getUseThumbnail());
			} catch (Exception e) {
				logger.debug(e.getMessage()+", using default image");
				
				imageStream = getDefaultImageStream();
			} 
		}
		return imageStream;
	}

}
