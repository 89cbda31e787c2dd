/*
 * Checks that a name exists in the data storage model before fetching the entity from the core and
 * wrapping it as a legacy object type. An entity the core knows but the model lacks is therefore
 * rejected.
 */
package com.dravivo.connectionbus;

import com.dravivo.basis.objectmanagement.meta.metamodel.MetaObject;
import com.dravivo.connectionbus.interfaces.core.meta.IMetaObject;
import com.dravivo.connectionbus.util.LegacyModel;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.internal.ICore;
import com.dravivo.datastorage.model.Model;

/**
 * Looks entities up in the core's scheme; only the entities of the data storage model are persistable.
 */
public class DomainModelUtilImpl implements IDomainModelUtil {
    private final Model model;
    private final ICore core;

    public DomainModelUtilImpl(Model model, ICore core) {
        this.model = model;
        this.core = core;
    }

    @Override
    public IMetaObject getPersistableMetaObject(String name) {
        if (model.get(name).isEmpty()) {
            throw new CoreRuntimeException("There is no persistable meta object with name '" + name + "'");
        }
        // The cast requires the core to return an instance of MetaObject for this name.
        return LegacyModel.objectType((MetaObject) core.getMetaObject(name));
    }
}
