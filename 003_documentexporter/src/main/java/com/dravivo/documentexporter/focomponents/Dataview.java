/*
 * Renders a data view widget by looking up its context object in the shared document data cache.
 * It then renders the view's single content widget inside an fo:block, passing that object's id as
 * the new context. generateFO returns null when the view has no content widget, and an empty block
 * when the content renders to nothing.
 */
package com.dravivo.documentexporter.focomponents;

import com.dravivo.basis.component.LocalComponent;
import com.dravivo.core.CoreException;
import com.dravivo.documentexporter.documents.FOBasedDocument;
import com.dravivo.documentexporter.model.documenttemplates.ModelDataView;
import com.dravivo.documentexporter.model.documenttemplates.ModelWidget;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import org.w3c.dom.Element;

public class Dataview extends WidgetRepresentator {

    private final ModelDataView dataview;
    private final Long contextObjectId;

    public Dataview(LocalComponent component, FOBasedDocument document, ModelWidget widget, Long contextObjectId) {
        super(component, document);
        dataview = (ModelDataView) widget;
        this.contextObjectId = contextObjectId;
    }

    @Override
    public Element generateFO() throws CoreException {
        // This local variable shadows the dataview field, which is therefore reached through this.
        // When the cache finds no object, the content widget is rendered with a null context id.
        Element dataview = null;
        if (this.dataview.getContents().getWidget() != null) {
            dataview = foBasedDocument.getXmlDocument().createElement("fo:block");

            IDravivoObject contextObject = getDocumentTemplateRepresentator().getDocumentDataCache().getDataviewObject(contextObjectId, this.dataview);
            Element widgetFO = getDocumentTemplateRepresentator().render(this.dataview.getContents().getWidget(), contextObject == null ? null : contextObject.getId().toLong());

            if (widgetFO != null) {
                dataview.appendChild(widgetFO);
            }
        }
        return dataview;
    }
}
