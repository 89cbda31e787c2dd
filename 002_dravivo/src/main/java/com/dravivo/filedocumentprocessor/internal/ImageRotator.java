package com.dravivo.filedocumentprocessor.internal;

import com.dravivo.basis.component.InternalCore;
import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifIFD0Directory;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

/**
 * Turns an image upright as the EXIF orientation of its file says (values 2 to 8: mirrored and/or
 * turned by a quarter, a half or three quarters).
 */
public class ImageRotator {

	/**
	 * The image turned upright; as it is when its file has no orientation, orientation 1 or
	 * metadata that cannot be read.
	 */
	public static BufferedImage rotate(InternalCore core, BufferedImage image, File file) {
		int orientation;
		try {
			ExifIFD0Directory exif = ImageMetadataReader.readMetadata(file).getFirstDirectoryOfType(ExifIFD0Directory.class);
			if (exif == null || !exif.containsTag(ExifIFD0Directory.TAG_ORIENTATION)) {
				return image;
			}
			orientation = exif.getInt(ExifIFD0Directory.TAG_ORIENTATION);
		} catch (ImageProcessingException | MetadataException | IOException e) {
			core.getLogger("Core").debug("ImageRotator:: no orientation read from the image: " + e.getMessage());
			return image;
		}

		int w = image.getWidth();
		int h = image.getHeight();
		// Each transform maps a pixel of the stored image to its place in the upright one.
		AffineTransform transform;
		switch (orientation) {
			case 2: transform = new AffineTransform(-1, 0, 0, 1, w, 0); break;
			case 3: transform = new AffineTransform(-1, 0, 0, -1, w, h); break;
			case 4: transform = new AffineTransform(1, 0, 0, -1, 0, h); break;
			case 5: transform = new AffineTransform(0, 1, 1, 0, 0, 0); break;
			case 6: transform = new AffineTransform(0, 1, -1, 0, h, 0); break;
			case 7: transform = new AffineTransform(0, -1, -1, 0, h, w); break;
			case 8: transform = new AffineTransform(0, -1, 1, 0, 0, w); break;
			default: return image;
		}
		boolean turned = orientation >= 5;
		BufferedImage upright = new BufferedImage(turned ? h : w, turned ? w : h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = upright.createGraphics();
		g.drawImage(image, transform, null);
		g.dispose();
		return upright;
	}
}
