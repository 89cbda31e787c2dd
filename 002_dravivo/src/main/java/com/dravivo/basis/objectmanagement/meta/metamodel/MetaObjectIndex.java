/*
 * Records which attributes an index covers, each with an ascending or descending flag, together
 * with the model GUID it belongs to.
 */
package com.dravivo.basis.objectmanagement.meta.metamodel;

import com.dravivo.systemwideinterfaces.core.meta.IMetaObjectIndex;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MetaObjectIndex implements IMetaObjectIndex {

    /**
     * LinkedHashMap keeps first-insertion order, so getAttributes returns a new list in that
     * order; re-adding an attribute replaces its flag without moving it.
     */
    private Map<MetaPrimitive, Boolean> attributes = new LinkedHashMap<>();

    private UUID modelGUID;

    public List<MetaPrimitive> getAttributes() {
        return new ArrayList<>(attributes.keySet());
    }

    public void addAttribute(MetaPrimitive attribute) {
        this.addAttribute(attribute, true);
    }

    public void addAttribute(MetaPrimitive attribute, boolean ascending) {
        attributes.put(attribute, ascending);
    }

    /**
     * An attribute that was never added reports ascending, the same default the one-argument
     * addAttribute uses.
     */
    public boolean isAttributeAscending(IMetaPrimitive attribute) {
        return attributes.getOrDefault(attribute, true);
    }

    public void setModelGUID(UUID modelGUID) {
        this.modelGUID = modelGUID;
    }

    public UUID getModelGUID() {
        return modelGUID;
    }

}
