/*
 * Renders a data grid widget as an XSL-FO table. The constructor fetches the row objects for the
 * given context from the shared document data cache. generateFO then emits one header row of
 * column captions, followed by one row per object in the cached list's order. The content of each
 * data cell comes from setCellContent, which resolves the column's attribute path, and from
 * processMembers, which turns the resolved members into text or embedded enum images. Styling
 * comes from the grid, its columns and each column's odd-row or even-row cell model, with padding
 * and spacing given in points.
 */
package com.dravivo.documentexporter.focomponents;

import com.dravivo.basis.component.LocalComponent;
import com.dravivo.core.CoreException;
import com.dravivo.core.objectmanagement.member.DravivoEnum;
import com.dravivo.documentexporter.documents.FOBasedDocument;
import com.dravivo.documentexporter.model.documenttemplates.ModelDataGrid;
import com.dravivo.documentexporter.model.documenttemplates.ModelDataGridCell;
import com.dravivo.documentexporter.model.documenttemplates.ModelDataGridColumn;
import com.dravivo.documentexporter.model.documenttemplates.ModelWidget;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;
import com.dravivo.util.paths.AttributePath;
import com.dravivo.util.paths.MetaObjectPath;
import com.dravivo.webui.model.forms.ModelEnumFormat;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class Datagrid extends WidgetRepresentator {

    /**
     * Row objects, resolved once in the constructor; each one becomes one table row after the
     * header row.
     */
    private final List<IDravivoObject> objects;
    private final ModelDataGrid datagrid;

    public Datagrid(LocalComponent component, FOBasedDocument foBasedDocument, ModelWidget widget, Long contextObjectPointer) {
        super(component, foBasedDocument);
        // The cast assumes the dispatcher passed a ModelDataGrid; any other widget type fails here
        // with a ClassCastException.
        this.datagrid = (ModelDataGrid) widget;
        this.objects = getDocumentTemplateRepresentator().getDocumentDataCache().getGridObjects(contextObjectPointer, widget);
    }

    @Override
    public Element generateFO() throws CoreException {
        List<ModelDataGridColumn> columns = datagrid.getColumns();

        Element datagridBlock = xmlDocument.createElement("fo:block");
        addCSSStyleToFOElement(datagridBlock, rewriteCSSAttribute(datagrid.getStyle().getStyleAsString(), datagrid.getName()), datagrid.getName());

        Element table = Table.setupTable(xmlDocument, datagrid.getWeightsAsJavaIntegers());
        Element tableBody = xmlDocument.createElement("fo:table-body");

        table.setAttribute("border-collapse", "separate");
        // The spacing value is joined with the unit pt, and the separate border model is what lets
        // border-spacing take effect between cells.
        table.setAttribute("border-spacing", String.valueOf(datagrid.getCellSpacing() + "pt"));

        // Header row: one top-aligned cell per column, holding the column caption translated into
        // the document language.
        Element tableRow = xmlDocument.createElement("fo:table-row");
        for (ModelDataGridColumn column : columns) {
            Element cell = xmlDocument.createElement("fo:table-cell");
            cell.setAttribute("vertical-align", "top");
            cell.setAttribute("padding", String.valueOf(datagrid.getCellPadding() + "pt"));
            addCSSStyleToFOElement(cell, rewriteCSSAttribute(column.getStyle().getStyleAsString(), datagrid.getName()), datagrid.getName());

            Element tableColumnHeader = xmlDocument.createElement("fo:block");
            setBlockProperties(tableColumnHeader);
            tableColumnHeader.setTextContent(getDocumentTemplateRepresentator().getLanguageDependentContent(column.getCaption()));

            cell.appendChild(tableColumnHeader);
            tableRow.appendChild(cell);
        }
        tableBody.appendChild(tableRow);

        // Zero-based index of the data row, used only to choose the striping cell model.
        int rowCounter = 0;
        for (IDravivoObject dravivoObject : objects) {
            tableRow = xmlDocument.createElement("fo:table-row");

            for (ModelDataGridColumn column : columns) {
                ModelDataGridCell dataGridCell;
                // With striping on, rows at odd zero-based indexes take the column's even-rows
                // cell and all others take the odd-rows cell. Rows 0, 1 and 2 therefore use the
                // odd, even and odd models, so the first data row counts as odd. With striping
                // off, every row uses the odd-rows cell.
                if (datagrid.getEnableStriping() && rowCounter % 2 != 0 && rowCounter != 0) {
                    dataGridCell = column.getEvenRowsCell();
                } else {
                    dataGridCell = column.getOddRowsCell();
                }

                Element cell = xmlDocument.createElement("fo:table-cell");
                cell.setAttribute("padding", String.valueOf(datagrid.getCellPadding() + "pt"));
                addCSSStyleToFOElement(cell, rewriteCSSAttribute(dataGridCell.getStyle().getStyleAsString(), datagrid.getName()), datagrid.getName());

                Element cellContent = xmlDocument.createElement("fo:block");
                setBlockProperties(cellContent);
                cellContent.setAttribute("vertical-align", "top");
                setCellContent(cellContent, dravivoObject, column);

                cell.appendChild(cellContent);
                tableRow.appendChild(cell);
            }

            tableBody.appendChild(tableRow);

            rowCounter++;
        }
        table.appendChild(tableBody);
        datagridBlock.appendChild(table);
        return datagridBlock;
    }

    /**
     * Resolves the column's attribute path against the row object. An empty meta object path means
     * the attribute sits on the row object itself, so exactly one member is read and the type name
     * is the row object's own type. Otherwise the cache follows the path and may return several
     * members or none, and the type name is that of the path's end meta object. The type name is
     * needed later for the enum image lookup.
     */
    private void setCellContent(Element cell, IDravivoObject dravivoObject, ModelDataGridColumn column) throws CoreException {
        AttributePath attributePath = new AttributePath(column.getAttributePath());
        MetaObjectPath metaObjectPath = attributePath.getMetaObjectPath();
        List<?> steps = metaObjectPath.getSteps();

        String objectTypeName;
        List<IDravivoObjectMember<?>> dravivoObjectMembers = new ArrayList<>();

        if (steps.size() == 0) {
            objectTypeName = dravivoObject.getType();
            dravivoObjectMembers.add(dravivoObject.getMember(context, attributePath.getAttributeName()));
        } else {
            objectTypeName = metaObjectPath.getEndMetaObjectName();
            dravivoObjectMembers.addAll(getDocumentTemplateRepresentator().getDocumentDataCache().getDataGridColumnMembers(dravivoObject, attributePath));
        }

        processMembers(dravivoObjectMembers, cell, objectTypeName, column);
    }

    /**
     * Image format applies only when the first member is a DravivoEnum; every member is then
     * rendered as an image, and members without an image are skipped. Otherwise the cell gets
     * text: a single member as is, several joined by "; ", and an empty list gives empty text.
     */
    private void processMembers(List<IDravivoObjectMember<?>> dravivoObjectMembers, Element cell, String objectTypeName, ModelDataGridColumn column) {
        if (dravivoObjectMembers.size() > 0 && dravivoObjectMembers.get(0) instanceof DravivoEnum
                && column.getFormattingInfo().getEnumFormat() == ModelEnumFormat.IMAGE) {
            for (IDravivoObjectMember<?> enumMember : dravivoObjectMembers) {
                Element fileToBeEmbedded = getEnumImage(enumMember, objectTypeName); //pointer to the image
                if (fileToBeEmbedded != null) {
                    cell.appendChild(fileToBeEmbedded);
                }
            }
        } else {
            StringBuilder strBldr = new StringBuilder();
            if (dravivoObjectMembers.size() == 1) {
                strBldr.append(getFormattedTextContent(dravivoObjectMembers.get(0), column.getFormattingInfo()));

            } else {
                for (IDravivoObjectMember<?> enumMember : dravivoObjectMembers) {
                    strBldr.append(getFormattedTextContent(enumMember, column.getFormattingInfo())).append("; ");
                }

                // Each member is followed by "; ", so the last semicolon and the space after it
                // are cut. For members x and y the builder holds "x; y; ", the last ';' is at
                // index 4, and delete(4, 6) leaves "x; y". An empty list leaves the builder empty
                // and skips the cut.
                if (strBldr.length() > 0) {
                    int lastIndexOf = strBldr.lastIndexOf(";");
                    strBldr.delete(lastIndexOf, lastIndexOf + 2);
                }
            }

            cell.setTextContent(strBldr.toString());
        }
    }
}
