/*
 * Interface for the contents of file documents and images; every method takes an IContext and the
 * object the content belongs to. Content is written through storeFileDocument and storeImage and
 * read through the getFileDocument overloads and getImage. Sizes come from the length methods, and
 * deleteFile removes the content of either kind.
 */
package com.dravivo.filedocumentprocessor;

import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.io.InputStream;

/**
 * Reads, stores and deletes the contents of file documents and images.
 */
public interface FileDocumentProcessor {

	InputStream getFileDocument(IContext context, IDravivoObject fileDocument);

	/**
	 * The bytes from start up to, not including, end.
	 */
	InputStream getFileDocument(IContext context, IDravivoObject fileDocument, long start, long end);

	InputStream getImage(IContext context, IDravivoObject image, boolean getThumbNail);

	long getFileDocumentFileLength(IContext context, IDravivoObject fileDocument);

	long getFileDocumentStoredSize(IContext context, IDravivoObject fileDocument);

	/**
	 * getThumbNail chooses between the image and its thumbnail, as in getImage.
	 */
	long getImageFileLength(IContext context, IDravivoObject image, boolean getThumbNail);

	void storeFileDocument(IContext context, IDravivoObject fileDocument, InputStream inputStream);

	/**
	 * The thumbnail width and height are Integer, so a caller may pass null for either.
	 */
	void storeImage(IContext context, IDravivoObject image, InputStream imageSourceStream, Integer thumbNailWidth,
			Integer thumbNailHeight);

	void deleteFile(IContext context, IDravivoObject imageOrDocument);
}
