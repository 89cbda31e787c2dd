/*
 * Renders orders to PDF and XHTML through a document template, and checks the output of the
 * generator and of a microflow that prints. start() builds each test's own temp project and
 * in-memory database, with a Shop model holding a template (a label, a data view and a grid) and a
 * PrintOrder microflow, and wires a DocumentGenerator into the runtime. order() builds uncommitted
 * orders with fixed ids, export() renders straight through a document type, and storedText() reads
 * a stored PDF back with PDFBox. A data view given two objects is refused.
 */
package com.dravivo.documentexporter

import java.io.InputStream
import java.nio.file.Files
import java.util.UUID
import java.util.{List => JList, Map => JMap}

import com.dravivo.basis.component.{MxRuntime, RuntimeWithBus}
import com.dravivo.basis.objectmanagement.DravivoObjectImpl
import com.dravivo.documentexporter.DocumentGenerator.DocType
import com.dravivo.documentexporter.documents.{FOBasedDocument, PDFDocument, XHTMLDocument}
import com.dravivo.documentexporter.focomponents.DocumentTemplateRepresentator
import com.dravivo.documentexporter.model.documenttemplates.ModelDocumentTemplate
import com.dravivo.filedocumentprocessor.internal.FileDocumentProcessorImpl
import com.dravivo.storage.StorageService
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject, ILanguage}
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.osgi.service.event.{Event, EventAdmin}

import scala.jdk.CollectionConverters._

class DocumentGeneratorTest {
  /**
   * These three ids are both the keys in SystemTexts and the $id of the captions, which is how
   * each caption finds its text.
   */
  private val (title, code, quantity) = ("00000000-0000-0000-0000-00000000000a", "00000000-0000-0000-0000-00000000000b", "00000000-0000-0000-0000-00000000000c")

  /**
   * Starts the runtime, behind the test's licence check, with the document generator on a project whose model has an
   * order list template and a microflow that prints an order with it.
   */
  private def start(): (DocumentGenerator, MxRuntime) = {
    val project = Files.createTempDirectory("project")
    val generator = new DocumentGenerator
    System.setProperty("MX_INSTALL_PATH", System.getProperty("install.dir"))
    // Inside this interpolated string, $$ yields the literal $ of the JSON $type and $id keys,
    // while $title, $code and $quantity insert the ids above.
    val runtime = RuntimeWithBus.start(
      s"""{"SystemTexts": {"$title": "Order overview", "$code": "Code", "$quantity": "Quantity"},
         | "Modules": [{"Name": "Shop",
         |  "Entities": [{"Name": "Order", "Attributes": [{"Name": "Code", "Type": {"$$type": "StringAttributeType"}},
         |    {"Name": "Quantity", "Type": {"$$type": "IntegerAttributeType"}}, {"Name": "Note", "Type": {"$$type": "StringAttributeType"}}]}],
         |  "Documents": [{"$$type": "DocumentTemplate", "Name": "Orders", "MarginTopInInch": 0.5, "MarginBottomInInch": 0.5,
         |    "MarginLeftInInch": 0.5, "MarginRightInInch": 0.5, "Toplevels": [
         |    {"$$type": "StaticLabel", "Name": "title", "Caption": {"$$id": "$title"}, "Style": {"Css": "font-weight:bold"}},
         |    {"$$type": "DataView", "Name": "OrderView", "Contents": {"Widget": {"$$type": "DynamicLabel", "Name": "note", "AttributePath": "Note"}}},
         |    {"$$type": "DataGrid", "Name": "OrderGrid", "Weights": [50, 50], "Columns": [
         |      {"Caption": {"$$id": "$code"}, "AttributePath": "Code"},
         |      {"Caption": {"$$id": "$quantity"}, "AttributePath": "Quantity", "FormattingInfo": {"GroupDigits": true}}]}]}],
         |  "Microflows": [{"Name": "PrintOrder", "Parameters": [{"Name": "Order", "Type": "Shop.Order"}, {"Name": "File", "Type": "System.FileDocument"}],
         |    "Actions": [{"$$type": "GenerateDocumentAction", "DocumentTemplate": "Shop.Orders", "FileDocument": "File", "Arguments": {"OrderView": "Order"}}]}]}]}""".stripMargin,
      Map("DatabaseType" -> "HSQLDB", "DatabaseJdbcUrl" -> s"jdbc:hsqldb:mem:documents-${UUID.randomUUID()}",
        "TempPath" -> Files.createDirectories(project.resolve("tmp")).toString, "UploadedFilesPath" -> project.resolve("files").toString),
      project, { runtime =>
        // The callback receives the runtime being started; it hands posted and sent events
        // synchronously to the generator, then gives the generator its log manager and runtime
        // before initialize().
        runtime.setEventAdmin(new EventAdmin {
          override def postEvent(event: Event): Unit = generator.handleEvent(event)
          override def sendEvent(event: Event): Unit = generator.handleEvent(event)
        })
        generator.setLogManager(runtime.getLogManager)
        generator.setMxRuntime(runtime)
        generator.initialize()
      }, RuntimeWithBus.licensedBus())
    (generator, runtime)
  }

  /**
   * A fixed en_US language with no object behind it; under it the grouped quantity prints as
   * 1,200.
   */
  private val english = new ILanguage {
    override def getCode: String = "en_US"
    override def isRightToLeft: Boolean = false
    override def getDravivoObject: IDravivoObject = null
  }

  private def order(runtime: MxRuntime, context: IContext, number: Long, codeValue: String, quantityValue: Int, note: String): IDravivoObject = {
    val core = runtime.getMainComponent.core()
    val order = core.instantiate(context, "Shop.Order")
    // The entity's id is shifted above bit 48 and the number fills the low bits; for example,
    // entity id 3 and number 2 give 3 << 48 | 2 = 844424930131970, so orders 1 and 2 get distinct
    // ids without a commit.
    order.asInstanceOf[DravivoObjectImpl].setId(core.createDravivoIdentifier((core.getMetaObject("Shop.Order").getId.toLong << 48) | number))
    order.setValue(context, "Code", codeValue)
    order.setValue(context, "Quantity", Integer.valueOf(quantityValue))
    order.setValue(context, "Note", note)
    order
  }

  private def export(runtime: MxRuntime, document: FOBasedDocument, context: IContext, inputs: JMap[String, JList[IDravivoObject]]): InputStream = {
    // Searches every module's documents for Shop.Orders, and get fails the test if it is absent.
    val template = runtime.getModelProjectStore.getComponentStore.getModules.asScala
      .flatMap(_.getDocuments(classOf[ModelDocumentTemplate]).asScala).find(_.getQualifiedName == "Shop.Orders").get
    document.exportToInputStream(new DocumentTemplateRepresentator(runtime.getMainComponent, document, template, context, inputs, english, 0.5, 0.5, 0.5, 0.5))
  }

  @Test
  def aTemplateWithObjectsAsInputIsExportedToPdfAndHtml(): Unit = {
    val (generator, runtime) = start()
    val context = runtime.getMainComponent.core().createSystemContext()
    val first = order(runtime, context, 1, "A-1", 1200, "Deliver on Monday")
    // Inputs are keyed by widget name: the data view gets the first order alone and the grid gets
    // both.
    val inputs = Map[String, JList[IDravivoObject]]("OrderView" -> JList.of(first),
      "OrderGrid" -> JList.of(first, order(runtime, context, 2, "B-2", 7, ""))).asJava

    val pdf = export(runtime, new PDFDocument(generator.getLogManager.getLogNode("DocumentExporter")), context, inputs).readAllBytes()
    val text = new PDFTextStripper().getText(Loader.loadPDF(pdf))
    // 1,200 shows the GroupDigits formatting of the quantity column in en_US.
    for (expected <- Seq("Order overview", "Deliver on Monday", "Code", "Quantity", "A-1", "1,200", "B-2"))
      assertTrue(text.contains(expected), s"'$expected' in $text")

    val html = new String(export(runtime, new XHTMLDocument, context, inputs).readAllBytes(), "UTF-8")
    // The label's Css is kept, and white-space:pre-wrap is appended to it.
    assertTrue(html.contains("""<div style="font-weight:bold;white-space:pre-wrap">Order overview</div>"""), html)
    assertTrue(html.contains("<td") && html.contains(">1,200</div>") && html.contains(">Deliver on Monday</div>"), html)

    // Through the generator the export is rendered and stored in the file document, named with the type's extension.
    val core = runtime.getMainComponent.core()
    val fileDocument = core.instantiate(context, "System.FileDocument")
    fileDocument.setValue(context, "Name", "Orders")
    // The generator returns the same file document it was given, with the PDF stored in it.
    assertSame(fileDocument, generator.exportToIDravivoObject(context, "Shop.Orders", DocType.PDF, inputs, fileDocument, english, null, null, null, null))
    val stored = core.retrieveId(context, fileDocument.getId)
    // The name gains the PDF extension and HasContents becomes true.
    assertEquals(("Orders.pdf", true), (stored.getValue[String](context, "Name"), stored.getValue[java.lang.Boolean](context, "HasContents").booleanValue))
    assertTrue(storedText(runtime, context, stored).contains("Order overview"))
  }

  private def storedText(runtime: MxRuntime, context: IContext, fileDocument: IDravivoObject): String = {
    val (core, configuration) = (runtime.getMainComponent.core(), runtime.getConfiguration)
    // A separate file processor over the same uploaded-files path reads back the stored bytes.
    val content = new FileDocumentProcessorImpl(core, configuration, new StorageService(configuration.getUploadedFilesPath), configuration)
      .getFileDocument(context, core.retrieveId(context, fileDocument.getId)).readAllBytes()
    new PDFTextStripper().getText(Loader.loadPDF(content))
  }

  @Test
  def aMicroflowExportsInTheLanguageThatTheStartMade(): Unit = {
    val (_, runtime) = start()
    val core = runtime.getMainComponent.core()
    val context = core.createSystemContext()
    val file = core.instantiate(context, "System.FileDocument")
    // The action uses File as its target and Order as the data view's object, so the note in the
    // PDF proves which order was printed.
    core.microflowCall[IDravivoObject]("Shop.PrintOrder").withParam("Order", order(runtime, context, 1, "A-1", 1200, "Deliver on Monday"))
      .withParam("File", file).execute(context)
    assertTrue(storedText(runtime, context, file).contains("Deliver on Monday"))
    // A document without a name is named after its FileID.
    val stored = core.retrieveId(context, file.getId)
    assertEquals(s"${stored.getValue[java.lang.Long](context, "FileID")}.pdf", stored.getValue[String](context, "Name"))
  }

  @Test
  def aDataViewGivenTwoObjectsIsRefused(): Unit = {
    val (generator, runtime) = start()
    val context = runtime.getMainComponent.core().createSystemContext()
    val twice = JList.of(order(runtime, context, 1, "A-1", 1, "x"), order(runtime, context, 2, "B-2", 2, "y"))
    val refused = assertThrows(classOf[DravivoRuntimeException], () => generator.exportToIDravivoObject(context, "Shop.Orders", DocType.HTML,
      Map[String, JList[IDravivoObject]]("OrderView" -> twice).asJava, runtime.getMainComponent.core().instantiate(context, "System.FileDocument"),
      english, null, null, null, null))
    // The message names the data view, and HTML is refused just as PDF would be.
    assertEquals("Expected one object for dataview OrderView", refused.getMessage)
  }
}
