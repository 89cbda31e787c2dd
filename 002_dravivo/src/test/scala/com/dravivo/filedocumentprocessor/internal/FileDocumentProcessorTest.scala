package com.dravivo.filedocumentprocessor.internal

import java.awt.image.BufferedImage
import java.io.{ByteArrayInputStream, ByteArrayOutputStream, InputStream}
import java.nio.file.Files
import javax.imageio.ImageIO

import com.dravivo.core.objectmanagement.member.InvalidImageException
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class FileDocumentProcessorTest {
  private val runtime = new FileRuntime
  import runtime._

  private def bytes(in: InputStream): Array[Byte] = try in.readAllBytes() finally in.close()

  @Test
  def aFileDocumentsContentIsStoredAndReadWholeOrByRange(): Unit = {
    val document = core.instantiate(sudo, "System.FileDocument")
    processor.storeFileDocument(sudo, document, new ByteArrayInputStream("first".getBytes))
    val firstKey = document.getValue[String](sudo, "__UUID__")

    processor.storeFileDocument(sudo, document, new ByteArrayInputStream("hello world".getBytes))
    assertEquals("hello world", new String(bytes(processor.getFileDocument(sudo, document))))
    assertEquals("lo w", new String(bytes(processor.getFileDocument(sudo, document, 3, 7))))
    assertEquals(11L, processor.getFileDocumentFileLength(sudo, document))
    assertEquals(11L, processor.getFileDocumentStoredSize(sudo, document))
    assertEquals(11L, document.getValue[java.lang.Long](sudo, "Size"))
    assertEquals(true, document.getValue[java.lang.Boolean](sudo, "HasContents"))
    assertNotNull(document.getValue[java.util.Date](sudo, "changedDate"))
    // the replaced content is deleted from the store
    assertFalse(Files.exists(files.resolve(firstKey)))
    assertTrue(Files.exists(files.resolve(document.getValue[String](sudo, "__UUID__"))))
  }

  /**
   * A 40x20 JPEG whose EXIF orientation (6) says it is turned a quarter to the right when upright.
   */
  private def turnedJpeg(): Array[Byte] = {
    val out = new ByteArrayOutputStream
    ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", out)
    val jpeg = out.toByteArray
    val tiff = Array(0x4D, 0x4D, 0, 0x2A, 0, 0, 0, 8, 0, 1, 0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0).map(_.toByte)
    val payload = "Exif\u0000\u0000".getBytes("ISO-8859-1") ++ tiff
    val app1 = Array(0xFF, 0xE1, (payload.length + 2) >> 8, (payload.length + 2) & 0xFF).map(_.toByte) ++ payload
    val app0End = 4 + (((jpeg(4) & 0xFF) << 8) | (jpeg(5) & 0xFF))
    jpeg.take(app0End) ++ app1 ++ jpeg.drop(app0End)
  }

  @Test
  def anImageIsStoredWithAnUprightThumbnailAndDeletedWithIt(): Unit = {
    val jpeg = turnedJpeg()
    val image = core.instantiate(sudo, "System.Image")
    image.setValue(sudo, "Name", "photo.jpg")
    // A box with width 0 bounds the height only: upright 20x40 becomes 5x10.
    processor.storeImage(sudo, image, new ByteArrayInputStream(jpeg), 0, 10)

    assertArrayEquals(jpeg, bytes(core.getImage(sudo, image, false)))
    val thumbnail = ImageIO.read(core.getImage(sudo, image, true))
    assertEquals((5, 10), (thumbnail.getWidth, thumbnail.getHeight))

    val thumbnailQuery = s"//System.Thumbnail[System.Thumbnail_Image=${image.getId.toLong}]"
    processor.deleteFile(sudo, image)
    assertTrue(core.retrieveXPathQuery(sudo, thumbnailQuery, 0, 0, java.util.Map.of()).isEmpty)
    assertFalse(Files.exists(files.resolve(image.getValue[String](sudo, "__UUID__"))))
  }

  @Test
  def contentThatIsNoImageIsRefused(): Unit = {
    val image = core.instantiate(sudo, "System.Image")
    image.setValue(sudo, "Name", "notes.txt")
    assertThrows(classOf[InvalidImageException], () => processor.storeImage(sudo, image, new ByteArrayInputStream("text".getBytes), 10, 10))
    assertEquals(true, Files.list(files.getParent.resolve("tmp")).findAny().isEmpty)
  }
}
