/*
 * Turns a document template model into an XSL-FO fo:root tree. generate builds two identical page
 * masters and splits the top-level widgets into a first-page section, ending at the first page
 * break, and a main section holding the rest. It emits one fo:page-sequence per non-empty section,
 * each with optional header and footer static content and a flow of rendered widgets. Each widget
 * goes through render, which picks a WidgetRepresentator subclass by model type. Container widgets
 * call back into render and read the DocumentDataCache, language lookup and page geometry kept
 * here, all set once in the constructor.
 */
package com.dravivo.documentexporter.focomponents;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.dravivo.basis.component.LocalComponent;
import com.dravivo.core.CoreException;
import com.dravivo.documentexporter.DocumentGenerator;
import com.dravivo.documentexporter.dataretrieval.DocumentDataCache;
import com.dravivo.documentexporter.documents.FOBasedDocument;
import com.dravivo.documentexporter.model.documenttemplates.ModelDataGrid;
import com.dravivo.documentexporter.model.documenttemplates.ModelDataView;
import com.dravivo.documentexporter.model.documenttemplates.ModelDocumentTemplate;
import com.dravivo.documentexporter.model.documenttemplates.ModelDynamicImageViewer;
import com.dravivo.documentexporter.model.documenttemplates.ModelDynamicLabel;
import com.dravivo.documentexporter.model.documenttemplates.ModelLineBreak;
import com.dravivo.documentexporter.model.documenttemplates.ModelPageBreak;
import com.dravivo.documentexporter.model.documenttemplates.ModelStaticImageViewer;
import com.dravivo.documentexporter.model.documenttemplates.ModelStaticLabel;
import com.dravivo.documentexporter.model.documenttemplates.ModelTable;
import com.dravivo.documentexporter.model.documenttemplates.ModelTemplateGrid;
import com.dravivo.documentexporter.model.documenttemplates.ModelTitle;
import com.dravivo.documentexporter.model.documenttemplates.ModelWidget;
import com.dravivo.model.images.ModelImage;
import com.dravivo.model.texts.ModelText;
import com.dravivo.modelstorage.ComponentModelStore;
import com.dravivo.modelstorage.ProjectModelStore;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.ILanguage;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 *
 * Class used to iterate and represent a document template model object in a document using the FO language.
 *
 */
public class DocumentTemplateRepresentator extends FOComponent {

    /**
     * These section names double as page master names and as page-sequence master-reference
     * values, so the two must stay in step.
     */
    private static final String FIRST_PAGE = "FirstPage";
    private static final String MAIN_PAGE = "MainPage";
    private final ModelDocumentTemplate documentTemplate;
    /**
     * Locale, context and formatter are set once in the constructor. The formatter uses the
     * document language's decimal and grouping symbols and the project's rounding mode.
     */
    protected Locale locale;
    protected IContext context;
    protected DecimalFormat decimalFormatter;
    private final ProjectModelStore modelProjectStore;
    private final ComponentModelStore componentModelStore;
    /**
     * Created per instance from the context and the single-object grids map; widget representators
     * reach it through getDocumentDataCache to fetch their objects.
     */
    private final DocumentDataCache documentDataCache;
    private final ILanguage language;
    private final double widthInInch;
    private final double heightInInch;
    private final double marginTopInInch;
    private final double marginBottomInInch;
    private final double marginLeftInInch;
    private final double marginRightInInch;
    private final LocalComponent component;

    public DocumentTemplateRepresentator(LocalComponent component, FOBasedDocument foBasedDocument, ModelDocumentTemplate template, IContext context, Map<String, List<IDravivoObject>> singleObjectGridsAndCurrObj,
                                         ILanguage language, double marginTopInInch, double marginBottomInInch, double marginLeftInInch, double marginRightInInch) {
        super(foBasedDocument);
        this.component = component;
        modelProjectStore = component.runtime().getModelProjectStore();
        componentModelStore = component.store();
        this.language = language;
        // Language codes use underscores while Locale.forLanguageTag expects hyphens, so a code
        // such as de_CH becomes de-CH.
        this.locale = Locale.forLanguageTag(this.language.getCode().replace('_', '-'));
        // The cast relies on NumberFormat.getInstance returning a DecimalFormat for this locale;
        // otherwise it throws a ClassCastException.
        decimalFormatter = (DecimalFormat) NumberFormat.getInstance(this.locale);
        decimalFormatter.setRoundingMode(component.projectStore().getProjectSettings().getModelSettings().getDecimalRoundingMode());
        this.documentTemplate = template;
        this.context = context;
        // Page size comes from the template while the margins come from the caller; all are in
        // inches and feed both page masters.
        this.heightInInch = Double.valueOf(documentTemplate.getPageHeight());
        this.widthInInch = Double.valueOf(documentTemplate.getPageWidth());
        this.marginTopInInch = marginTopInInch;
        this.marginBottomInInch = marginBottomInInch;
        this.marginLeftInInch = marginLeftInInch;
        this.marginRightInInch = marginRightInInch;
        documentDataCache = new DocumentDataCache(component, context, singleObjectGridsAndCurrObj);
    }

    /**
     *  Builds the fo:root element. The widgets up to and including the first page break are put in a separate
     *  page-sequence, the FirstPage, so the header and footer can be left out there.
     */
    public Element generate() throws CoreException {
        Element root;
        Document xmlDocument = foBasedDocument.getXmlDocument();
        // The root is created in the XSL-FO namespace that the fo: prefix refers to.
        root = xmlDocument.createElementNS("http://www.w3.org/1999/XSL/Format", "fo:root");

        //Create layout master for every section ( FirstPage + MainPage)
        Element layoutMastersSet = xmlDocument.createElement("fo:layout-master-set");
        // Both masters are declared even if a section ends up without a page-sequence. XSL-FO
        // requires the layout-master-set to precede all page-sequences in fo:root, which is why
        // the sequences are appended only at the end.
        LinkedHashMap<String, Element> sections = getSectionsByName(xmlDocument);
        for (Element simplePageMaster : sections.values()) {
            layoutMastersSet.appendChild(simplePageMaster);
        }
        root.appendChild(layoutMastersSet);

        //Get widgets linked for every section.
        Map<String, List<ModelWidget>> widgetsPerSection = getWidgetsPerSection(documentTemplate.getToplevels());
        // Only sections with widgets get a sequence, so a template without any page break yields a
        // single FirstPage sequence, and lindex is then FirstPage.
        LinkedHashMap<String, Element> sequences = createSequencesForSections(xmlDocument, sections, widgetsPerSection);
        // lindex can only be null when there are no sequences, and in that case the loop below
        // never compares it.
        String lindex = getLastSectionName(sequences);
        // The flag carries over between sections. A main section that opens with a page break,
        // right after the first section's closing break, therefore still counts as a repeated
        // break.
        boolean blankPageFlag = false;
        for (Map.Entry<String, Element> sequenceEntry : sequences.entrySet()) {
            String section = sequenceEntry.getKey();
            Element pageSequence = sequenceEntry.getValue();
            //Apply templates only if the section is not the first page section OR if the model asks to print the header and footer on the first page
            if (!section.equals(FIRST_PAGE) || documentTemplate.getShowHeaderAndFooterOnFirstPage()) {
                // Static content has to precede fo:flow inside a page-sequence, so the header and
                // footer are appended before the flow is built.
                if (documentTemplate.getHeader() != null) {
                    pageSequence.appendChild(createHeader(xmlDocument));
                }
                if (documentTemplate.getFooter() != null) {
                    pageSequence.appendChild(createFooter(xmlDocument));
                }
            }
            //At this point, the page-sequence element is initiated and templates are applied. We can now create and append our fo:flow element to start rendering.
            Element flow = xmlDocument.createElement("fo:flow");
            flow.setAttribute("flow-name", "xsl-region-body");
            Element block = foBasedDocument.getXmlDocument().createElement("fo:block");
            // The template's own style wraps all body widgets of a section in this one block.
            addCSSStyleToFOElement(block, rewriteCSSAttribute(documentTemplate.getStyle().getStyleAsString(), documentTemplate.getName()), documentTemplate.getName());

            List<ModelWidget> widgets = widgetsPerSection.get(section);
            for (ModelWidget modelWidget : widgets) {
                // The check runs before render, so any spacer table lands in the block ahead of
                // the page break element.
                blankPageFlag = checkSpecialCaseForBlankPages(modelWidget, block, blankPageFlag);
                // Top-level widgets are rendered with a null context id.
                Element element = render(modelWidget, null);
                if (element != null) {
                    block.appendChild(element);
                }
            }

            //Empty block with id "terminator" at the end of the last section.
            if (lindex.equals(section)) {
                // XSL-FO ids must be unique, and this block is added only to the last sequence, so
                // the id occurs once.
                Element wrapup = foBasedDocument.getXmlDocument().createElement("fo:block");
                wrapup.setAttribute("id", "terminator");
                block.appendChild(wrapup);
            }

            flow.appendChild(block);
            pageSequence.appendChild(flow);
        }

        for (Element pageSequence : sequences.values()) {
            root.appendChild(pageSequence);
        }

        return root;
    }

    /**
     * Walks the insertion order and keeps the last key. That is MainPage when it has widgets,
     * otherwise FirstPage, and null for an empty map.
     */
    private String getLastSectionName(LinkedHashMap<String, Element> sequences) {
        String lastSectionName = null;
        for (Map.Entry<String, Element> entry : sequences.entrySet()) {
            lastSectionName = entry.getKey();
        }
        return lastSectionName;
    }

    private Element createSimplePageMaster(Document xmlDocument, String name) {
        Element simplePageMaster = xmlDocument.createElement("fo:simple-page-master");
        simplePageMaster.setAttribute("master-name", name);
        // Right-to-left languages switch the page's writing mode, so the start and end regions are
        // mirrored.
        if (language.isRightToLeft()) {
            simplePageMaster.setAttribute("writing-mode", "rl-tb");
        }
        // Dimensions are doubles joined with the unit; for example, 8.5 gives "8.5in" and 11 gives
        // "11.0in".
        simplePageMaster.setAttribute("page-width", widthInInch + "in");
        simplePageMaster.setAttribute("page-height", heightInInch + "in");

        Element regionBody = xmlDocument.createElement("fo:region-body");
        // The region-body margins equal the page margins, and the before, after, start and end
        // extents below reuse the same values. Header and footer therefore render inside the top
        // and bottom margins. A top margin of 1.0 gives "1.0in" for both margin-top and the
        // region-before extent.
        regionBody.setAttribute("margin-top", marginTopInInch + "in");
        regionBody.setAttribute("margin-bottom", marginBottomInInch + "in");
        regionBody.setAttribute("margin-left", marginLeftInInch + "in");
        regionBody.setAttribute("margin-right", marginRightInInch + "in");
        simplePageMaster.appendChild(regionBody);

        Element regionBefore = xmlDocument.createElement("fo:region-before");
        regionBefore.setAttribute("display-align", "before");
        regionBefore.setAttribute("region-name", "xsl-region-before");
        regionBefore.setAttribute("extent", marginTopInInch + "in");
        simplePageMaster.appendChild(regionBefore);

        Element regionAfter = xmlDocument.createElement("fo:region-after");
        regionAfter.setAttribute("display-align", "after");
        regionAfter.setAttribute("region-name", "xsl-region-after");
        regionAfter.setAttribute("extent", marginBottomInInch + "in");
        simplePageMaster.appendChild(regionAfter);

        Element regionStart = xmlDocument.createElement("fo:region-start");
        regionStart.setAttribute("extent", marginLeftInInch + "in");
        simplePageMaster.appendChild(regionStart);

        Element regionEnd = xmlDocument.createElement("fo:region-end");
        regionEnd.setAttribute("extent", marginRightInInch + "in");
        simplePageMaster.appendChild(regionEnd);

        return simplePageMaster;
    }

    /**
     * Always returns both masters, with FirstPage first. This order fixes the order of
     * page-sequences in the output, because the later maps keep insertion order.
     */
    private LinkedHashMap<String, Element> getSectionsByName(Document xmlDocument) {
        LinkedHashMap<String, Element> pageSequences = Maps.newLinkedHashMap();

        String firstPage = FIRST_PAGE;
        Element simplePageMaster = createSimplePageMaster(xmlDocument, firstPage);
        String mainPage = MAIN_PAGE;
        Element simplePageMaster1 = createSimplePageMaster(xmlDocument, mainPage);
        pageSequences.put(firstPage, simplePageMaster);
        pageSequences.put(mainPage, simplePageMaster1);
        return pageSequences;
    }

    /**
     * Creates an fo:page-sequence only for sections with at least one widget, in their insertion
     * order. The get call never returns null here, because getWidgetsPerSection always fills both
     * keys.
     */
    private LinkedHashMap<String, Element> createSequencesForSections(Document xmlDocument, Map<String, Element> sections, Map<String, List<ModelWidget>> widgetsPerSection) {
        LinkedHashMap<String, Element> sequences = Maps.newLinkedHashMap();

        for (Map.Entry<String, Element> sectionEntry : sections.entrySet()) {
            String section = sectionEntry.getKey();
            if (widgetsPerSection.get(section).size() > 0) {
                Element pageSequence = xmlDocument.createElement("fo:page-sequence");
                pageSequence.setAttribute("master-reference", section);
                sequences.put(section, pageSequence);
            }
        }

        return sequences;
    }

    /**
     * Assigns every widget up to and including the first page break to FirstPage, and all later
     * widgets, further page breaks included, to MainPage. For [A, break, B, break, C], FirstPage
     * gets A and the first break, and MainPage gets B, the second break and C. With no break,
     * MainPage stays empty.
     */
    private LinkedHashMap<String, List<ModelWidget>> getWidgetsPerSection(List<ModelWidget> topLevels) {
        LinkedHashMap<String, List<ModelWidget>> widgetsPerSection = Maps.newLinkedHashMap();

        boolean isNewPage = true;
        List<ModelWidget> widgetforFirstPage = Lists.newArrayList();
        widgetsPerSection.put(FIRST_PAGE, widgetforFirstPage);
        List<ModelWidget> widgetForMainPage = Lists.newArrayList();
        widgetsPerSection.put(MAIN_PAGE, widgetForMainPage);

        for (ModelWidget modelWidget : topLevels) {
            if (isNewPage) {
                widgetforFirstPage.add(modelWidget);
                if (modelWidget instanceof ModelPageBreak) {
                    isNewPage = false;
                }
            } else {
                widgetForMainPage.add(modelWidget);
            }
        }

        return widgetsPerSection;
    }

    /**
     * Returns the fo:static-content element even when the footer widget renders to null, leaving
     * it empty. The footer widget is rendered without a context id.
     */
    private Element createFooter(Document xmlDocument) throws CoreException {
        Element footer = xmlDocument.createElement("fo:static-content");
        footer.setAttribute("flow-name", "xsl-region-after");

        Element footerContent = render(documentTemplate.getFooter().getWidget(), null);
        if (footerContent != null) {
            Element block = xmlDocument.createElement("fo:block");
            addCSSStyleToFOElement(block, rewriteCSSAttribute(documentTemplate.getStyle().getStyleAsString(), documentTemplate.getName()), documentTemplate.getName());
            block.setAttribute("space-after", documentTemplate.getFooter().getBottomMargin() + "in");
            // Retain keeps the space-after at the end of the region. XSL-FO would otherwise
            // discard space at the edge of a reference area, and the bottom margin would vanish.
            block.setAttribute("space-after.conditionality", "retain");

            block.appendChild(footerContent);

            footer.appendChild(block);
        }

        return footer;
    }

    /**
     * Mirrors createFooter for the before region, using the header's top margin as retained
     * space-before.
     */
    private Element createHeader(Document xmlDocument) throws CoreException {
        Element header = xmlDocument.createElement("fo:static-content");
        header.setAttribute("flow-name", "xsl-region-before");

        Element headerContent = render(documentTemplate.getHeader().getWidget(), null);
        if (headerContent != null) {
            Element block = xmlDocument.createElement("fo:block");
            addCSSStyleToFOElement(block, rewriteCSSAttribute(documentTemplate.getStyle().getStyleAsString(), documentTemplate.getName()), documentTemplate.getName());
            block.setAttribute("space-before", documentTemplate.getHeader().getTopMargin() + "in");
            block.setAttribute("space-before.conditionality", "retain");

            block.appendChild(headerContent);

            header.appendChild(block);
        }

        return header;
    }

    /**
     * Dispatches on the model type. Only data views, grids, tables and dynamic widgets receive the
     * context id. Any other widget type throws a DravivoRuntimeException.
     */
    protected Element render(ModelWidget widget, Long contextObjectId) throws CoreException {
        // A fresh representator is built for every call and dropped after generateFO. Nested
        // containers such as data views recurse through this method with their own context id.
        WidgetRepresentator widgetRepresentator;
        if (widget instanceof ModelDataView) {
            widgetRepresentator = new Dataview(component, foBasedDocument, widget, contextObjectId);
        } else if (widget instanceof ModelDataGrid) {
            widgetRepresentator = new Datagrid(component, foBasedDocument, widget, contextObjectId);
        } else if (widget instanceof ModelTemplateGrid) {
            widgetRepresentator = new TemplateGrid(component, foBasedDocument, widget, contextObjectId);
        } else if (widget instanceof ModelTable) {
            widgetRepresentator = new Table(component, foBasedDocument, widget, contextObjectId);
        } else if (widget instanceof ModelStaticLabel) {
            widgetRepresentator = new StaticLabel(component, foBasedDocument, widget);
        } else if (widget instanceof ModelDynamicLabel) {
            widgetRepresentator = new DynamicLabel(component, foBasedDocument, widget, contextObjectId);
        } else if (widget instanceof ModelTitle) {
            widgetRepresentator = new FormTitle(component, foBasedDocument, widget);
        } else if (widget instanceof ModelPageBreak) {
            widgetRepresentator = new PageBreak(component, foBasedDocument, widget);
        } else if (widget instanceof ModelLineBreak) {
            widgetRepresentator = new LineBreak(component, foBasedDocument, widget);
        } else if (widget instanceof ModelStaticImageViewer) {
            widgetRepresentator = new StaticImage(component, foBasedDocument, widget);
        } else if (widget instanceof ModelDynamicImageViewer) {
            widgetRepresentator = new DynamicImage(component, foBasedDocument, widget, contextObjectId);
        } else {
            throw new DravivoRuntimeException(widget.getClass().getSimpleName() + " is currently not supported.");
        }
        return widgetRepresentator.generateFO();
    }

    /**
     *  Returns the text of the given model text in the document's language.
     */
    public String getLanguageDependentContent(ModelText textModel) {
        // The model text's id, as a string, is the key for the lookup in the document language; no
        // format arguments are passed.
        return component.core().getInternationalizedString(language.getCode(), textModel.getId().toString(), new Object[0]);
    }

    /**
     * For DOC, DOCX, RTF and ODT output, adds an empty table before a page break that directly follows
     * another page break. Returns whether the widget is such a page break.
     */
    public boolean checkSpecialCaseForBlankPages(ModelWidget modelWidget, Element block, boolean blankPageFlag) {
        // For other document types a page break returns false, so the flag stays false and no
        // spacer table is added.
        if (modelWidget instanceof ModelPageBreak
                && (foBasedDocument.getDocType() == DocumentGenerator.DocType.DOC
                || foBasedDocument.getDocType() == DocumentGenerator.DocType.DOCX
                || foBasedDocument.getDocType() == DocumentGenerator.DocType.RTF
                || foBasedDocument.getDocType() == DocumentGenerator.DocType.ODT)) {
            if (blankPageFlag) {
                Document xmlDocument = foBasedDocument.getXmlDocument();
                // A one-column table with full weight, holding one body with a single row that has
                // no cells.
                List<Integer> weights = Lists.newArrayList();
                weights.add(100);
                Element table = Table.setupTable(xmlDocument, weights);
                Element tableBody = xmlDocument.createElement("fo:table-body");
                Element tableRow = xmlDocument.createElement("fo:table-row");
                tableBody.appendChild(tableRow);
                table.appendChild(tableBody);
                block.appendChild(table);
            }
            return true;
        }
        return false;
    }

    /**
     * getters methods for the variables we defined.
     */
    public double getMarginLeftInInch() {
        return marginLeftInInch;
    }

    public double getMarginRightInInch() {
        return marginRightInInch;
    }

    public double getMarginTopInInch() {
        return marginTopInInch;
    }

    public double getMarginBottomInInch() {
        return marginBottomInInch;
    }

    /**
     * Pixels per inch, read from the template on each call.
     */
    public int getPPI() {
        return documentTemplate.getPpi();
    }

    public double getHeightInInch() {
        return heightInInch;
    }

    public double getWidthInInch() {
        return widthInInch;
    }

    public String getDocumentTemplateName() {
        return documentTemplate.getName();
    }

    public String getLanguageCode() {
        return language.getCode();
    }

    public DocumentDataCache getDocumentDataCache() {
        return documentDataCache;
    }

    /**
     * String-based lookup.
     */
    public IMetaObject getMetaObject(String entityName) {
        // Delegates the lookup by entity name to the core.
        return component.core().getMetaObject(entityName);
    }

    public Map<String, String> getSystemTextKeyMapping() {
        // Mapping taken from the runtime's project model store, captured in the constructor.
        return modelProjectStore.getSystemTextKeyMapping();
    }

    public Map<String, ModelImage> getImages() {
        // Images come from this component's own model store, not from the project store.
        return componentModelStore.getImages();
    }
}
