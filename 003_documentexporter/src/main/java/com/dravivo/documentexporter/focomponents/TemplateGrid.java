/*
 * Lays a list of objects out as a grid inside a styled fo:block. The block holds a fixed table
 * whose rows each hold the configured number of cells, and each cell renders the template widget
 * with one object's id as its context. The objects are fetched once, in the constructor, from the
 * document data cache for the context object and the grid widget. When even-row contents exist,
 * striping is on, and rows with an odd zero-based row counter render the even-row widget instead.
 * With no objects, or no usable widget, only the empty styled block is returned.
 */
package com.dravivo.documentexporter.focomponents;

import com.dravivo.basis.component.LocalComponent;
import com.dravivo.core.CoreException;
import com.dravivo.documentexporter.documents.FOBasedDocument;
import com.dravivo.documentexporter.model.documenttemplates.ModelTemplateGrid;
import com.dravivo.documentexporter.model.documenttemplates.ModelWidget;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class TemplateGrid extends WidgetRepresentator {
	
	private final ModelTemplateGrid grid;
	private final List<IDravivoObject> objects;

	public TemplateGrid(LocalComponent component, FOBasedDocument fob, ModelWidget widget, Long contextObjectId){
		super(component, fob);
		this.grid = (ModelTemplateGrid) widget;
		
		// The list is fixed at construction, so generateFO works on the objects as they were then.
		objects = getDocumentTemplateRepresentator().getDocumentDataCache().getGridObjects(contextObjectId, widget);
	}


	@Override
	public Element generateFO() throws CoreException{
		Element b = xmlDocument.createElement("fo:block");

		addCSSStyleToFOElement(b, rewriteCSSAttribute(grid.getStyle().getStyleAsString(), grid.getName()), grid.getName());

		if (objects.size() > 0) {

			Integer rowCounter = 0;
			final ModelWidget widget = grid.getOddRowsContents().getWidget();
			// widgetodd holds the widget from getEvenRowsContents and is null when no even-row
			// contents exist.
			final ModelWidget widgetodd = grid.getEvenRowsContents() == null ? null : grid.getEvenRowsContents().getWidget();

			// Because striping is enabled exactly when even-row contents exist, the table is built
			// only if the odd-row widget is present and either striping is off or the even-row
			// widget is present too.
			if (widget != null && (widgetodd != null || !getEnableStriping(grid)))
			{
				int cols = getNumberOfColumns();
				List<Integer> columnWeights = new ArrayList<Integer>();
				for (int i = 0; i < cols; i++) {
					// Integer division gives equal weights, so 3 columns get 33% each (99% in
					// total); a column count of zero throws ArithmeticException here.
					columnWeights.add(100 / cols);
				}

				Element t = Table.setupTable(xmlDocument, columnWeights);
				t.setAttribute("border-collapse", "separate");
				t.setAttribute("border-spacing", String.valueOf(grid.getCellSpacing() + "pt"));

				Element innerTableBody = xmlDocument.createElement("fo:table-body");
				Element innerTableRow = xmlDocument.createElement("fo:table-row");
				innerTableBody.appendChild(innerTableRow);

				for (int i = 0; i < objects.size(); i++) {
					// A new row starts after every full set of columns; with 3 columns and 7
					// objects, rows begin at i = 3 and i = 6, giving rowCounter values 0, 1 and 2.
					if (i % getNumberOfColumns() == 0 && i != 0) {
						rowCounter++;
						innerTableRow = xmlDocument.createElement("fo:table-row");
						innerTableBody.appendChild(innerTableRow);
					}
					Element innerTableCol = xmlDocument.createElement("fo:table-cell");
					innerTableCol.setAttribute("padding", String.valueOf(grid.getCellPadding() + "pt"));
					Element bt = xmlDocument.createElement("fo:block");
					setBlockProperties(bt);
					innerTableCol.appendChild(bt);
					innerTableRow.appendChild(innerTableCol);

					// rowCounter is zero-based, so the second, fourth and later rows are the ones
					// that use the even-row widget.
					if (getEnableStriping(grid) && rowCounter % 2 != 0) {
						Element render = getDocumentTemplateRepresentator().render(widgetodd, objects.get(i).getId().toLong());
						if(render != null){
							bt.appendChild(render);
						}
					}
					else {
						Element render = getDocumentTemplateRepresentator().render(widget, objects.get(i).getId().toLong());
						if(render != null){
							bt.appendChild(render);
						}
					}
				}
				t.appendChild(innerTableBody);

				b.appendChild(t);
			}
		}
		return b;
	}

	/**
	 * Striping depends only on whether even-row contents are configured, not on their widget.
	 */
	private static boolean getEnableStriping(ModelTemplateGrid grid) {
		return grid.getEvenRowsContents() != null;
	}

	/**
	 * 
	 * @return Number of columns used for a Template grid
	 */
	public int getNumberOfColumns() {
		return grid.getNumberOfColumns();
	}
}
