/*
 * Renders a static image widget as an fo:external-graphic sized from the widget, with a src built
 * from the bytes of a named template image. The image is looked up by name in the template
 * representator's image map, and its format is passed on with "jpg" renamed to "jpeg", the same
 * normalization the dynamic image applies.
 */
package com.dravivo.documentexporter.focomponents;

import com.dravivo.basis.component.LocalComponent;
import com.dravivo.documentexporter.documents.FOBasedDocument;
import com.dravivo.documentexporter.model.documenttemplates.ModelStaticImageViewer;
import com.dravivo.documentexporter.model.documenttemplates.ModelWidget;
import com.dravivo.model.images.ModelImage;

import java.io.ByteArrayInputStream;

import org.w3c.dom.Element;

public class StaticImage extends WidgetRepresentator {

	private final ModelStaticImageViewer documentMxStaticImageViewer;

	/**
	 * Creates a new StaticImage
	 * 
	 */
	public StaticImage(LocalComponent compiledInterface,
			 FOBasedDocument documentInternal,
			ModelWidget documentMxStaticImageViewer) {
		super(compiledInterface, documentInternal);
		this.documentMxStaticImageViewer = (ModelStaticImageViewer) documentMxStaticImageViewer;
	}

	@Override
	Element generateFO() {
		
		Element imageElement = xmlDocument.createElement("fo:external-graphic");
		
		setImageSize(imageElement, 
				this.documentMxStaticImageViewer.getHeight(), 
				this.documentMxStaticImageViewer.getWidth());
		
		// locate the image object
		ModelImage staticImage = (ModelImage) this.getDocumentTemplateRepresentator()
				.getImages().get(this.documentMxStaticImageViewer.getImage());

		// build the image source from the image data
		String format = staticImage.getFormat();
		// The check ignores case, so "JPG" and "jpg" both become "jpeg"; other formats pass
		// through as stored.
		if(format !=null && format.toLowerCase().equals("jpg"))
			format = "jpeg";
		imageElement.setAttribute("src", getImageSource(
				new ByteArrayInputStream(staticImage.getImageData()),format));
		
		return imageElement;
	}

}
