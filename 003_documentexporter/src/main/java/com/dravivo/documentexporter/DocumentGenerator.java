/*
 * Renders document templates into files for the runtime. On activation the component registers
 * model classes and a microflow action factory, and publishes itself as a static instance. When
 * the model-loaded event arrives, it indexes every module's document templates by qualified name.
 * An export looks up its template in that index, so the event must have been handled before any
 * export runs. The export renders the chosen format to a stream through an FOBasedDocument and
 * stores it in a file document under a name that ends in the format's extension.
 */
package com.dravivo.documentexporter;

import com.google.common.collect.Maps;
import com.dravivo.basis.component.MxRuntime;
import com.dravivo.basis.event.EventConstants;
import com.dravivo.core.CoreException;
import com.dravivo.documentexporter.actions.microflow.DocumentExporterMicroflowActionFactory;
import com.dravivo.documentexporter.documents.FOBasedDocument;
import com.dravivo.documentexporter.documents.PDFDocument;
import com.dravivo.documentexporter.documents.XFCDocument;
import com.dravivo.documentexporter.documents.XHTMLDocument;
import com.dravivo.documentexporter.focomponents.DocumentTemplateRepresentator;
import com.dravivo.documentexporter.model.ModelClassMap;
import com.dravivo.documentexporter.model.documenttemplates.ModelDocumentTemplate;
import com.dravivo.logging.ILogManager;
import com.dravivo.m2ee.api.IMxRuntime;
import com.dravivo.model.projects.ModelModule;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.ILanguage;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * The topic filter here subscribes the component to the model-loaded event, and handleEvent checks
 * the topic again before acting.
 */
@Component(immediate = true, property = {"event.topics:String=com/dravivo/events/model/loaded"})
public class DocumentGenerator implements EventHandler {
	public static final String DOCUMENT_EXPORTER = "DocumentExporter";

	private ILogManager logManager;
	private MxRuntime runtime;
	// Keyed by template qualified name. It is filled in handleEvent and read in
	// exportToInputStream, and a later template with the same qualified name replaces an earlier
	// one.
	private final Map<String, ModelDocumentTemplate> documents = Maps.newHashMap();
	// Assigned in initialize, so getInstance returns null until the component has been activated.
	private static DocumentGenerator instance;

	public enum DocType {
		HTML, PDF, DOC, DOCX, RTF, ODT
	};

	@Reference
	public void setLogManager(ILogManager logManager) {
		this.logManager = logManager;
	}

	@Reference
	public void setMxRuntime(IMxRuntime runtime) {
		// The cast requires the injected IMxRuntime to be an MxRuntime, otherwise injection fails
		// with a ClassCastException.
		this.runtime = (MxRuntime) runtime;
	}

	public ILogManager getLogManager() {
		return logManager;
	}

	public MxRuntime getRuntime() {
		return runtime;
	}

	@Activate
	public void initialize() {
		// The instance is published before the registrations below, so code reached through them
		// can already call getInstance.
		DocumentGenerator.instance = this;
		logManager.getLogNode(DOCUMENT_EXPORTER).trace("Initialized Document Generator lognode.");
		runtime.registerModelClasses(ModelClassMap.classes());
		runtime.registerMicroflowActionFactory(new DocumentExporterMicroflowActionFactory(),
			DocumentExporterMicroflowActionFactory.classes());
	}

	public static DocumentGenerator getInstance() {
		return DocumentGenerator.instance;
	}

	@Override
	public void handleEvent(Event event) {
		// Any other topic is ignored, so only the model-loaded event fills the template index.
		if (!EventConstants.ModelLoadedTopic().equals(event.getTopic())) {
			return;
		}

		// Collect the document templates of all modules by qualified name once the model is loaded.
		for (ModelModule module : runtime.getModelProjectStore().getProject().getModules()) {
			@SuppressWarnings("unchecked")
			List<ModelDocumentTemplate> moduleDocuments = module.getDocuments(ModelDocumentTemplate.class);

			for (ModelDocumentTemplate doc : moduleDocuments) {
				documents.put(doc.getQualifiedName(), doc);
			}
		}
	}

	// Renders the named template in the given format and stores the result in targetFileDocument,
	// returning that same object; a null margin falls back to the template's own margin.
	public IDravivoObject exportToIDravivoObject(IContext context, String documentTemplate, DocType type,
		Map<String, List<IDravivoObject>> inputDataViews, IDravivoObject targetFileDocument, ILanguage language,
		Double marginTopInInch, Double marginBottomInInch, Double marginLeftInInch, Double marginRightInInch)
		throws CoreException {

		InputStream stream = exportToInputStream(context, documentTemplate, type, inputDataViews, language,
			marginTopInInch, marginBottomInInch, marginLeftInInch, marginRightInInch);
		String name = (String) targetFileDocument.getValue(context, "Name");
		// The extension comes from the enum constant name in lower case, e.g. DOCX gives ".docx".
		String extension = "." + type.toString().toLowerCase();
		if (name != null) {
			// The suffix test ignores case, so "Report.PDF" is kept for PDF while "Report" becomes
			// "Report.pdf". The length check stops substring from receiving a negative start index
			// for names shorter than the extension.
			if (name.length() < extension.length()
				|| !name.substring(name.length() - extension.length(), name.length()).equalsIgnoreCase(extension)) {
				name += extension;
			}
		} else {
			// Without a name the file is named after its FileID, e.g. 42 becomes "42.pdf". A new
			// document gets its FileID when it is first committed.
			if (targetFileDocument.getId() == null) {
				runtime.getMainComponent().core().commit(context, targetFileDocument);
			}
			name = targetFileDocument.getValue(context, "FileID") + extension;
		}

		// The rendered stream is written as the file content under the computed name.
		runtime.getMainComponent().core().storeFileDocumentContent(context, targetFileDocument, name, stream);
		return targetFileDocument;
	}

	private InputStream exportToInputStream(IContext context, String documentTemplate, DocType type,
		Map<String, List<IDravivoObject>> inputDataViews, ILanguage language, Double marginTopInInch,
		Double marginBottomInInch, Double marginLeftInInch, Double marginRightInInch) throws CoreException {

		// HTML and PDF get their own document classes, while DOC, DOCX, RTF and ODT share
		// XFCDocument, which is told the format through the type.
		FOBasedDocument document = null;
		switch (type) {
		case HTML:
			document = new XHTMLDocument();
			break;
		case PDF:
			document = new PDFDocument(logManager.getLogNode(DOCUMENT_EXPORTER));
			break;
		case DOC:
			document = new XFCDocument(type);
			break;
		case DOCX:
			document = new XFCDocument(type);
			break;
		case RTF:
			document = new XFCDocument(type);
			break;
		case ODT:
			document = new XFCDocument(type);
			break;
		default:
			throw new DravivoRuntimeException("Unknown document type " + type);
		}

		// The lookup only finds templates indexed by handleEvent, keyed by qualified name.
		ModelDocumentTemplate documentTemplateModel = documents.get(documentTemplate);
		// Each margin uses the caller's value when given, otherwise the template's; e.g. a null
		// top margin with a template top of 1.0 yields 1.0.
		double marginTopinInch = marginTopInInch != null ? marginTopInInch
			: documentTemplateModel.getMarginTopInInch();
		double marginBottominInch = marginBottomInInch != null ? marginBottomInInch
			: documentTemplateModel.getMarginBottomInInch();
		double marginLeftinInch = marginLeftInInch != null ? marginLeftInInch
			: documentTemplateModel.getMarginLeftInInch();
		double marginRightinInch = marginRightInInch != null ? marginRightInInch
			: documentTemplateModel.getMarginRightInInch();
		// The same document instance is passed to the representator and then asked to export it,
		// so both share the format-specific renderer.
		return document.exportToInputStream(
			new DocumentTemplateRepresentator(runtime.getMainComponent(), document, documentTemplateModel, context,
				inputDataViews, language, marginTopinInch, marginBottominInch, marginLeftinInch, marginRightinInch));
	}
}
