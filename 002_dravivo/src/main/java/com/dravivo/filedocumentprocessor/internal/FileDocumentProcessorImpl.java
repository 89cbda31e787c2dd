/*
 * Reads and writes the binary contents of file documents and images through a StorageService. The
 * storage key is kept on each object. Reads resolve the key with parseKey and pass it to the
 * store. writeFile stores the new stream, optionally deletes the old key, and sets the key,
 * HasContents and Size under a sudo clone; callers then commit. Storing an image copies the stream
 * to a temp file, decodes and validates it, writes the file as content, and may create or update a
 * linked System.Thumbnail holding a resized JPEG. File system work runs through
 * AccessController.doPrivileged, and the temp file is deleted in a finally block.
 */
package com.dravivo.filedocumentprocessor.internal;

import com.dravivo.basis.component.InternalCore;
import com.dravivo.basis.conf.MxRuntimeConfiguration;
import com.dravivo.basis.objectmanagement.DravivoObjectMember;
import com.dravivo.core.conf.Configuration;
import com.dravivo.core.objectmanagement.member.InvalidImageException;
import com.dravivo.filedocumentprocessor.FileDocumentProcessor;
import com.dravivo.logging.ILogNode;
import com.dravivo.storage.StorageService;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;
import com.dravivo.systemwideinterfaces.core.UserException;
import com.dravivo.util.classloading.Runner;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;

import scala.compat.java8.OptionConverters;

public class FileDocumentProcessorImpl implements FileDocumentProcessor {

  private final StorageService fileStore;

  private final Configuration configuration;

  /**
   * Controls whether replaced or deleted contents are also removed from the store.
   */
  private final MxRuntimeConfiguration runtimeConfiguration;

  private final InternalCore core;

  public FileDocumentProcessorImpl(InternalCore core, Configuration configuration,
      StorageService fileStore, MxRuntimeConfiguration runtimeConfiguration) {
    this.core = core;
    this.fileStore = fileStore;
    this.configuration = configuration;
    this.runtimeConfiguration = runtimeConfiguration;
  }

  @Override
  public InputStream getFileDocument(IContext context, IDravivoObject fileDocument) {
    // parseKey yields null for an object that has no key yet, and that null is passed to retrieve
    // as it is.
    return this.fileStore.retrieve(parseKey(context, fileDocument));
  }

  @Override
  public InputStream getFileDocument(IContext context, IDravivoObject fileDocument, long start,
      long end) {
    return this.fileStore.retrieve(parseKey(context, fileDocument), start, end);
  }

  @Override
  public InputStream getImage(IContext context, IDravivoObject imageObj, boolean getThumbNail) {
    IDravivoObject image = imageObj;
    // When no thumbnail object exists, the full image is returned instead.
    if (getThumbNail) {
      image = getThumbnailForImage(context, imageObj);

      if (image == null) {
        return getFileDocument(context, imageObj);
      }
    }
    return getFileDocument(context, image);
  }

  private IDravivoObject getThumbnailForImage(IContext context, IDravivoObject image) {
    IDravivoObject thumbnail = null;

    // Finds the System.Thumbnail whose System.Thumbnail_Image reference equals the image id as a
    // long. The query runs under a sudo clone, so the caller's access rules do not hide it. Only
    // the first result is used.
    String query = String.format("//%s[%s=%s]", "System.Thumbnail", "System.Thumbnail_Image",
        image.getId().toLong());
    List<IDravivoObject> result =
        this.core.retrieveXPathQuery(context.createSudoClone(), query, 0, 0, Collections.emptyMap());

    if (result.isEmpty()) {
      ILogNode logger = this.core.getLogger("Core");

      if (logger.isDebugEnabled()) {
        logger.debug("FileDataStore:: Thumbnail not found for image " + image.getId());
      }
    } else {
      thumbnail = result.get(0);
    }

    return thumbnail;
  }

  @Override
  public long getFileDocumentFileLength(IContext context, IDravivoObject fileDocument) {
    return this.fileStore.getContentLength(parseKey(context, fileDocument));
  }

  @Override
  public long getFileDocumentStoredSize(IContext context, IDravivoObject fileDocument) {
    return this.fileStore.getStoredSize(parseKey(context, fileDocument));
  }

  @Override
  public long getImageFileLength(IContext context, IDravivoObject image, boolean getThumbNail) {
    IDravivoObject actualImage = image;
    if (getThumbNail) {
      actualImage = getThumbnailForImage(context, image);
    }
    // Unlike getImage, a missing thumbnail gives 0 here rather than the original image's length.
    return actualImage == null ? 0L : getFileDocumentFileLength(context, actualImage);
  }

  @Override
  public void storeFileDocument(IContext context, IDravivoObject fileDocument,
      InputStream inputStream) {
    // writeFile only sets attribute values; the commit here persists them.
    writeFile(context, fileDocument, inputStream);
    this.core.commit(context, fileDocument);
  }

  @Override
  public void storeImage(IContext context, IDravivoObject image, InputStream imageSourceStream,
      Integer thumbNailWidth, Integer thumbNailHeight) {
    // The stream is copied to a file so it can be read more than once: for decoding and rotation,
    // and again when the contents are stored.
    File tempImageFile = copyImageToTempFile(imageSourceStream);
    storeImageInternal(context, image, thumbNailWidth, thumbNailHeight, tempImageFile);
  }

  void storeImageInternal(IContext context, IDravivoObject imageObj, Integer thumbNailWidth,
      Integer thumbNailHeight, File tempImageFile) {
    try {
      // The rotated image from this block feeds only the thumbnail. The stored contents are read
      // back from tempImageFile by writeImage.
      BufferedImage image = new Runner<BufferedImage>() {
        @Override
        protected BufferedImage execute() {
          String name = (String) imageObj.getValue(context, "Name");
          BufferedImage originalImage = checkImageValidity(context, name, tempImageFile);
          return ImageRotator.rotate(core, originalImage, tempImageFile);
        }
      }.doRunUsingClassLoaderOf(getClass());

      writeImage(context, imageObj, tempImageFile);
      // The thumbnail is written after the image has been stored and committed.
      writeThumbnail(context, imageObj, image, thumbNailWidth, thumbNailHeight);
    } finally {
      // Runs even when validation, storing or thumbnailing throws, so the temp file does not
      // remain.
      AccessController.doPrivileged(deleteFile(tempImageFile));
    }

  }

  private PrivilegedAction<?> deleteFile(File tempImageFile) {
    return () -> {
      tempImageFile.delete();
      return null;
    };
  }

  @Override
  public void deleteFile(IContext context, IDravivoObject imageOrDocument) {
    // The thumbnail lookup runs for any object, but a thumbnail is deleted only for subtypes of
    // System.Image. Stored contents are removed only when configuration allows and a key exists.
    IDravivoObject thumbnail = getThumbnailForImage(context, imageOrDocument);

    if (this.core.isSubClassOf("System.Image", imageOrDocument.getType())
        && thumbnail != null) {
      this.core.delete(context.createSudoClone(), thumbnail);
    }

    String key = parseKey(context, imageOrDocument);
    if (runtimeConfiguration.performDeleteFromStorage() && key != null) {
      this.fileStore.delete(key);
    }
  }

  private void writeImage(IContext context, IDravivoObject image, File file) {
    try (InputStream imageSourceStream = AccessController.doPrivileged(openFileInputStream(file))) {
      writeFile(context, image, imageSourceStream);
      this.core.commit(context, image);
    } catch (IOException | PrivilegedActionException e) {
      throw new DravivoRuntimeException(e);
    }
  }

  /**
   * New contents are stored before the old key is deleted, so a failure in store leaves the old
   * contents in place. The old key must be read before __UUID__ is overwritten. Nothing is
   * committed here.
   */
  private void writeFile(IContext context, IDravivoObject fileDocument,
      InputStream inputStream) {

    // mark the contents member as unchanged
    ((DravivoObjectMember) fileDocument.getMember(context, "Contents"))
        .setState(IDravivoObjectMember.MemberState.UNCHANGED);

    String key = this.fileStore.store(inputStream);
    long storedSize = this.fileStore.getStoredSize(key);

    // the data is replaced instead of just updated
    // so clean up storage
    if (runtimeConfiguration.performDeleteFromStorage()) {
      String oldKey = parseKey(context, fileDocument);
      if (oldKey != null) {
        this.fileStore.delete(oldKey);
      }
    }

    IContext sudoCopy = context.createSudoClone();
    fileDocument.setValue(sudoCopy, "__UUID__", key);
    fileDocument.setValue(sudoCopy, "HasContents", true);

    // Size records the store's stored size, not the content length that getFileDocumentFileLength
    // reports.
    fileDocument.setValue(sudoCopy, "Size", storedSize);

    // changedDate is set only on objects that have that attribute.
    if (fileDocument.hasChangedDateAttribute()) {
      fileDocument.setValue(sudoCopy, "changedDate",
          new Date());
    }
  }

  /**
   * Returns null when the object has no storage key yet. The key is read under a sudo clone, as it
   * is written, so reading it does not depend on the caller's access to the key attribute.
   */
  protected String parseKey(IContext context, IDravivoObject fileDocument) {
    return (String) OptionConverters
        .toJava(FileDocumentUtil$.MODULE$.getKey(context.createSudoClone(), fileDocument))
        .orElse(null);
  }

  /**
   * If copying fails, the partial temp file is deleted and the error is rethrown; the outer catch
   * wraps it in DravivoRuntimeException. The source stream is not closed here.
   */
  private File copyImageToTempFile(InputStream sourceStream) {
    try {
      File tempImageFile = AccessController.doPrivileged(createTempFile());
      try (OutputStream destinationStream = AccessController
          .doPrivileged(openFileOutputStream(tempImageFile))) {
        copy(sourceStream, destinationStream);
      } catch (PrivilegedActionException | IOException e) {
        AccessController.doPrivileged(deleteFile(tempImageFile));
        throw e;
      }
      return tempImageFile;
    } catch (PrivilegedActionException | IOException e) {
      throw new DravivoRuntimeException(e);
    }
  }

  private BufferedImage checkImageValidity(final IContext context, String name, File imageFile) {
    // ImageIO.read returns null when no reader recognises the data, and that case becomes
    // InvalidImageException below. An IOException is logged and turned into a UserException
    // instead.
    BufferedImage image = AccessController.doPrivileged((PrivilegedAction<BufferedImage>) () -> {
      try (InputStream fi = Files.newInputStream(imageFile.toPath());) {
        BufferedImage resultImg = ImageIO.read(fi);
        return resultImg;
      } catch (IOException e) {
        FileDocumentProcessorImpl.this.core.getLogger("Core").error(
            "FileDataStore:: writeThumbnail: Unable to read original image '" + name + "'",
            e);
        throw new UserException(UserException.ExceptionCategory.Custom,
            "Image type of '" + name + "' is not supported");
      }
    });

    if (image == null) {
      throw new InvalidImageException(name);
    }
    return image;
  }

  private void copy(InputStream inputStream, OutputStream outputStream) throws IOException {
    IOUtils.copy(inputStream, outputStream);
  }

  /**
   * An existing thumbnail is reused, otherwise a new one linked by the image id is created. Lookup
   * and writeFile use the caller's context, while instantiation and commit use a sudo clone.
   */
  private void writeThumbnail(IContext context, IDravivoObject imageObj, BufferedImage image,
      int thumbNailWidth, int thumbNailHeight) {
    int width = image.getWidth(null);
    int height = image.getHeight(null);

    if (!imageNeedsResizing(thumbNailWidth, thumbNailHeight, width, height)) {
      return;
    }

    IContext con = context.createSudoClone();
    IDravivoIdentifier id = imageObj.getId();

    IDravivoObject thumbnail = getThumbnailForImage(context, imageObj);

    if (thumbnail == null) {
      thumbnail = this.core.instantiate(con, "System.Thumbnail");
      thumbnail.setValue(con, "System.Thumbnail_Image", id);
    }

    try (InputStream resizedImage = resizeImage(thumbNailWidth, thumbNailHeight, image, width,
        height)) {
      writeFile(context, thumbnail, resizedImage);
      this.core.commit(con, thumbnail);
    } catch (IOException e) {
      throw new DravivoRuntimeException(
          "FileDataStore:: Error creating thumbnail for image '" + id + "'", e);
    }
  }

  /**
   * A 0 bound is derived from the image's aspect ratio. Example: bounds 0x100 on a 400x200 image
   * give width 200; height 200 exceeds 100, so the result is true. Bounds 0x0 mean no thumbnail.
   */
  protected boolean imageNeedsResizing(int thumbNailWidth, int thumbNailHeight, int width,
      int height) {

    if (thumbNailWidth == 0 && thumbNailHeight == 0) {
      return false;
    } else if (thumbNailWidth == 0) {
      double ratio = ((double) width / height);
      thumbNailWidth = (int) Math.round(ratio * thumbNailHeight);
    } else if (thumbNailHeight == 0) {
      double ratio = ((double) height / width);
      thumbNailHeight = (int) Math.round(ratio * thumbNailWidth);
    }
    return (height > thumbNailHeight || width > thumbNailWidth);
  }

  private InputStream resizeImage(int thumbNailWidth, int thumbNailHeight, BufferedImage image,
      int width, int height) throws IOException {

    BufferedImage resizedImg = getResizedImage(thumbNailWidth, thumbNailHeight, image, width,
        height);

    return toInputStream(resizedImg);
  }

  private BufferedImage getResizedImage(int thumbNailWidth, int thumbNailHeight,
      BufferedImage image, double width, double height) {
    int adjustedHeight = thumbNailHeight;
    int adjustedWidth = thumbNailWidth;
    // A 0 width makes boxRatio infinite, so the height bound drives the size; a 0 height makes it
    // 0, so the width drives. Example: box 100x100 and image 400x200 give imageRatio 2 and a
    // height of 50, so the result is 100x50.
    double boxRatio = thumbNailWidth == 0 ? Double.POSITIVE_INFINITY
        : thumbNailHeight == 0 ? 0 : (double) thumbNailWidth / thumbNailHeight;
    double imageRatio = width / height;

    if (boxRatio < imageRatio)
      adjustedHeight = (int) (thumbNailWidth / imageRatio);
    else
      adjustedWidth = (int) (thumbNailHeight * imageRatio);
    // Very thin images can truncate a side to 0, which BufferedImage does not accept, so each side
    // is at least 1.
    if (adjustedWidth == 0)
      adjustedWidth = 1;
    if (adjustedHeight == 0)
      adjustedHeight = 1;

    BufferedImage resizedImg = new BufferedImage(adjustedWidth, adjustedHeight,
        BufferedImage.TYPE_INT_RGB);
    Graphics2D g2 = resizedImg.createGraphics();
    // White fill gives transparent areas a defined colour in the RGB image that is written as
    // JPEG.
    g2.setColor(Color.white);
    g2.fillRect(0, 0, adjustedWidth, adjustedHeight);
    g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
        RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    g2.drawImage(image, 0, 0, adjustedWidth, adjustedHeight, null);
    return resizedImg;
  }

  private InputStream toInputStream(BufferedImage resizedImg) throws IOException {
    // toByteArray returns the internal buffer without copying. The buffer can be longer than the
    // written data, so the input stream is bounded by size().
    ByteArrayOutputStream outStream = new ByteArrayOutputStream() {
      @Override
      public synchronized byte[] toByteArray() {
        return this.buf;
      }
    };

    ImageIO.write(resizedImg, "jpg", outStream);

    return new ByteArrayInputStream(outStream.toByteArray(), 0, outStream.size());
  }

  private PrivilegedExceptionAction<InputStream> openFileInputStream(File file) {
    return () -> Files.newInputStream(file.toPath());
  }

  private PrivilegedExceptionAction<OutputStream> openFileOutputStream(File file) {
    return () -> Files.newOutputStream(file.toPath());
  }

  private PrivilegedExceptionAction<File> createTempFile() {
    return () -> {
      File tempImageFile = File.createTempFile("img", "tmp", this.configuration.getTempPath());
      // Marks the file for deletion at exit if it outlives the explicit deletions.
      tempImageFile.deleteOnExit();
      return tempImageFile;
    };
  }
}
