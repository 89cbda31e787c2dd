package com.dravivo.objectmanagement.meta.metamodel;

import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;

/**
 * The meta object as the runtime's object layer implements it.
 */
public interface IMetaObjectExt extends IMetaObject {
}
