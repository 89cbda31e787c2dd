/*
 * Turns a model table into an XSL-FO fo:table. The column layout comes from the model's column
 * weights. Each visible row becomes an fo:table-row whose cells carry padding, spans, CSS style
 * and the rendered nested widget. Rows hidden by conditional visibility are skipped and subtracted
 * from a running count, and when that count reaches zero the method returns null instead of the
 * table. Row conditions and nested widgets are both resolved against the same context object id
 * given at construction.
 */
package com.dravivo.documentexporter.focomponents;

import com.dravivo.basis.component.LocalComponent;
import com.dravivo.core.CoreException;
import com.dravivo.documentexporter.documents.FOBasedDocument;
import com.dravivo.documentexporter.model.documenttemplates.ModelTable;
import com.dravivo.documentexporter.model.documenttemplates.ModelTableCell;
import com.dravivo.documentexporter.model.documenttemplates.ModelTableRow;
import com.dravivo.documentexporter.model.documenttemplates.ModelWidget;
import com.dravivo.model.enumerations.ModelCondition;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.util.paths.Paths;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Table extends WidgetRepresentator {
	
	/**
	 * Cast from the generic widget in the constructor, so passing anything other than a ModelTable
	 * fails there with a ClassCastException.
	 */
	private final ModelTable table;
	/**
	 * Id of the object whose attribute drives row visibility; it is also handed to every nested
	 * widget render.
	 */
	private final Long contextObjectId;
	
	public Table(LocalComponent component, FOBasedDocument fob, ModelWidget widget, Long contextObjectId){
		super(component, fob);
		this.table = (ModelTable) widget;
		this.contextObjectId = contextObjectId;
	}

	@Override
	public Element generateFO() throws CoreException{
		// Starts at the model row count and drops by one per hidden row; with 3 rows that are all
		// hidden it ends at 0 and the method returns null.
		int rows = table.getRows().size();
		Element t = setupTable(xmlDocument, table.getColumnWeightsAsJavaIntegers());
		t.setAttribute("border-collapse", "separate");
		// The "pt" is concatenated before String.valueOf, so a spacing of 4 yields "4pt".
		t.setAttribute("border-spacing", String.valueOf(table.getCellSpacing() + "pt"));

		addCSSStyleToFOElement(
				t,
				rewriteCSSAttribute(table.getStyle().getStyleAsString(),table.getName()),
				table.getName());

		Element tableBody = xmlDocument.createElement("fo:table-body");
		for (ModelTableRow row : table.getRows()) {
			if (isRowVisible(row)) {
				Element tableRow = xmlDocument.createElement("fo:table-row");
				for (Integer i = 0; i < row.getCells().size(); i++) {
					boolean isGridsInTable = false;
					ModelTableCell cell = row.getCells().get(i);
					// Cells flagged as part of a span are covered by an earlier cell's
					// spanned-columns or spanned-rows attribute, so emitting them as well would
					// shift the following cells out of their columns.
					if (!cell.getIsPartOfSpan()) {
						Element tableCell = xmlDocument.createElement("fo:table-cell");
						tableCell.setAttribute("padding", String.valueOf(table.getCellPadding() + "pt"));

						Element b = xmlDocument.createElement("fo:block");
						setBlockProperties(b);
						tableCell.appendChild(b);

						// A span of 1 is the FO default, so the attributes are written only for
						// real spans.
						if (cell.getColSpan() > 1) {
							tableCell.setAttribute("number-columns-spanned", String.valueOf(cell.getColSpan()));
						}
						if (cell.getRowSpan() > 1) {
							tableCell.setAttribute("number-rows-spanned", String.valueOf(cell.getRowSpan()));
						}

						// The cell's own style string follows a top vertical alignment, which is
						// added as a default ahead of it.
						addCSSStyleToFOElement(
								tableCell,
								rewriteCSSAttribute("vertical-align:top;" + cell.getStyle().getStyleAsString(), table.getName()),
								table.getName());

						tableRow.appendChild(tableCell);

						if (cell.getWidget() != null) {
							getDocumentTemplateRepresentator().checkSpecialCaseForBlankPages(cell.getWidget(), b, isGridsInTable);

							// The nested widget is rendered with this table's context object id; a
							// null result leaves the block empty.
							Element render = getDocumentTemplateRepresentator().render(cell.getWidget(), contextObjectId);
							if(render != null){
								b.appendChild(render);
							}
						}

						tableCell.appendChild(b);
					}
				}
				tableBody.appendChild(tableRow);
			} else {
				//hide an invisible row
				rows--;
			}
		}
		t.appendChild(tableBody);

		// This returns null when every row is hidden, which includes a table that has no rows at
		// all.
		if (rows > 0) {
			return t;
		}
		return null;
	}

	/**
	 * checks whether a row is visible or not based on conditional visibility of this row
	 */
	private boolean isRowVisible(ModelTableRow row) {
		// Rows with no condition attribute, and rows whose conditions match nothing, stay visible.
		boolean visible = true;
		//conditionally hide an item
		String attr = row.getConditionSettings().getAttribute();
		// An empty attribute path means the row has no condition.
		if (!"".equals(attr)) {
			// If the context object is not in the data cache, the row is hidden.
			IDravivoObject contextObject = getDocumentTemplateRepresentator().getDocumentDataCache().getContextObject(contextObjectId);
			if (contextObject != null) {
				Object attributeValue = contextObject.getValue(context, Paths.getAttributeName(attr));
				String attributeValueString;
				// A null value is compared as the literal "(empty)", so a condition can target
				// empty attributes.
				if (attributeValue == null) {
					attributeValueString = "(empty)";
				} else {
					attributeValueString = String.valueOf(attributeValue);
				}
				// The first condition whose value string equals the attribute's String.valueOf
				// decides; for example, a Boolean true is matched against "true".
				for (ModelCondition option : row.getConditionSettings().getConditions()) {
					if (option.getAttributeValue().equals(attributeValueString)){
						return option.getEditableVisible();
					}
				}
			}else{
				return false;
			}
		}
		return visible;
	}
	

    /**
     * Builds a fixed-layout table at full width with one fo:table-column per weight, written as a
     * percentage; weights [30, 70] give columns of 30% and 70%. TemplateGrid reuses it too.
     */
    protected static Element setupTable(Document doc, List<Integer> columnWeights) {
		Element t = doc.createElement("fo:table");
		t.setAttribute("table-layout","fixed");
		t.setAttribute("width", "100%");
    	for(Integer i : columnWeights){
 			Element column = doc.createElement("fo:table-column");
 			column.setAttribute("column-width", i + "%");
 			t.appendChild(column);
    	}
    	return t;
    }
}
