package com.dravivo.documentexporter

import java.io.InputStream
import java.nio.file.Files
import java.util.{List => JList, Map => JMap}

import com.dravivo.basis.component.MxRuntime
import com.dravivo.basis.conf.Configuration
import com.dravivo.basis.objectmanagement.{DravivoIdentifier, DravivoObjectImpl, SchemeFactory}
import com.dravivo.basis.objectmanagement.meta.metamodel.MetaPrimitiveRegistry
import com.dravivo.core.CoreRuntimeException
import com.dravivo.documentexporter.DocumentGenerator.DocType
import com.dravivo.documentexporter.documents.{FOBasedDocument, PDFDocument, XHTMLDocument}
import com.dravivo.documentexporter.focomponents.DocumentTemplateRepresentator
import com.dravivo.documentexporter.model.documenttemplates.ModelDocumentTemplate
import com.dravivo.logging.LogManager
import com.dravivo.modelstorage.ProjectModelStore
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject, ILanguage}
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.osgi.service.event.{Event, EventAdmin}

import scala.jdk.CollectionConverters._

class DocumentGeneratorTest {
  private val (title, code, quantity) = ("00000000-0000-0000-0000-00000000000a", "00000000-0000-0000-0000-00000000000b", "00000000-0000-0000-0000-00000000000c")

  /** Starts the runtime with the document generator on a project whose model has an order list template. */
  private def start(): (DocumentGenerator, MxRuntime) = {
    val project = Files.createTempDirectory("project")
    Files.createDirectories(project.resolve("model"))
    Files.writeString(project.resolve("model/model.json"),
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
         |      {"Caption": {"$$id": "$quantity"}, "AttributePath": "Quantity", "FormattingInfo": {"GroupDigits": true}}]}]}]}]}""".stripMargin)
    val runtime = new MxRuntime
    val generator = new DocumentGenerator
    runtime.setEventAdmin(new EventAdmin {
      override def postEvent(event: Event): Unit = generator.handleEvent(event)
      override def sendEvent(event: Event): Unit = generator.handleEvent(event)
    })
    val (logManager, store, configuration) = (new LogManager, new ProjectModelStore, new Configuration)
    runtime.setLogManager(logManager)
    runtime.setProjectModelStore(store)
    runtime.setConfiguration(configuration)
    runtime.setSchemeFactory(new SchemeFactory(new MetaPrimitiveRegistry, store, logManager, configuration))
    generator.setLogManager(logManager)
    generator.setMxRuntime(runtime)
    generator.initialize()
    System.setProperty("MX_INSTALL_PATH", System.getProperty("install.dir"))
    System.setProperty(MxRuntime.PROJECT_PATH_VARIABLE, project.toString)
    try runtime.start() finally System.clearProperty(MxRuntime.PROJECT_PATH_VARIABLE)
    (generator, runtime)
  }

  private val english = new ILanguage {
    override def getCode: String = "en_US"
    override def isRightToLeft: Boolean = false
    override def getDravivoObject: IDravivoObject = null
  }

  private def order(runtime: MxRuntime, context: IContext, number: Long, codeValue: String, quantityValue: Int, note: String): IDravivoObject = {
    val core = runtime.getMainComponent.core()
    val order = core.instantiate(context, "Shop.Order")
    order.asInstanceOf[DravivoObjectImpl].setId(core.createDravivoIdentifier((core.getMetaObject("Shop.Order").getId.toLong << 48) | number))
    order.setValue(context, "Code", codeValue)
    order.setValue(context, "Quantity", Integer.valueOf(quantityValue))
    order.setValue(context, "Note", note)
    order
  }

  private def export(runtime: MxRuntime, document: FOBasedDocument, context: IContext, inputs: JMap[String, JList[IDravivoObject]]): InputStream = {
    val template = runtime.getModelProjectStore.getComponentStore.getModules.asScala
      .flatMap(_.getDocuments(classOf[ModelDocumentTemplate]).asScala).find(_.getQualifiedName == "Shop.Orders").get
    document.exportToInputStream(new DocumentTemplateRepresentator(runtime.getMainComponent, document, template, context, inputs, english, 0.5, 0.5, 0.5, 0.5))
  }

  @Test
  def aTemplateWithObjectsAsInputIsExportedToPdfAndHtml(): Unit = {
    val (generator, runtime) = start()
    val context = runtime.getMainComponent.core().createSystemContext()
    val first = order(runtime, context, 1, "A-1", 1200, "Deliver on Monday")
    val inputs = Map[String, JList[IDravivoObject]]("OrderView" -> JList.of(first),
      "OrderGrid" -> JList.of(first, order(runtime, context, 2, "B-2", 7, ""))).asJava

    val pdf = export(runtime, new PDFDocument(generator.getLogManager.getLogNode("DocumentExporter")), context, inputs).readAllBytes()
    val text = new PDFTextStripper().getText(Loader.loadPDF(pdf))
    for (expected <- Seq("Order overview", "Deliver on Monday", "Code", "Quantity", "A-1", "1,200", "B-2"))
      assertTrue(text.contains(expected), s"'$expected' in $text")

    val html = new String(export(runtime, new XHTMLDocument, context, inputs).readAllBytes(), "UTF-8")
    assertTrue(html.contains("""<div style="font-weight:bold;white-space:pre-wrap">Order overview</div>"""), html)
    assertTrue(html.contains("<td") && html.contains(">1,200</div>") && html.contains(">Deliver on Monday</div>"), html)

    // Through the generator the export is rendered and then stored in the file document, which needs the connection bus.
    val fileDocument = runtime.getMainComponent.core().instantiate(context, "System.FileDocument")
    val store = assertThrows(classOf[CoreRuntimeException], () => generator.exportToIDravivoObject(context, "Shop.Orders", DocType.PDF,
      inputs, fileDocument, english, null, null, null, null))
    assertTrue(store.getMessage.startsWith("storeFileDocumentContent needs the connection bus"), store.getMessage)
  }

  @Test
  def aDataViewGivenTwoObjectsIsRefused(): Unit = {
    val (generator, runtime) = start()
    val context = runtime.getMainComponent.core().createSystemContext()
    val twice = JList.of(order(runtime, context, 1, "A-1", 1, "x"), order(runtime, context, 2, "B-2", 2, "y"))
    val refused = assertThrows(classOf[DravivoRuntimeException], () => generator.exportToIDravivoObject(context, "Shop.Orders", DocType.HTML,
      Map[String, JList[IDravivoObject]]("OrderView" -> twice).asJava, runtime.getMainComponent.core().instantiate(context, "System.FileDocument"),
      english, null, null, null, null))
    assertEquals("Expected one object for dataview OrderView", refused.getMessage)
  }
}
