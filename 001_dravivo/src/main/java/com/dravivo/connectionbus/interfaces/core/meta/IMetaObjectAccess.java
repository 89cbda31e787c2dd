package com.dravivo.connectionbus.interfaces.core.meta;

/**
 * An access rule of an entity as the connection bus sees it.
 */
public interface IMetaObjectAccess extends com.dravivo.systemwideinterfaces.core.meta.IMetaObjectAccess {

  /**
   * Returns the runtime access rule, a separate interface with the same simple name.
   */
  public com.dravivo.systemwideinterfaces.core.meta.IMetaObjectAccess runtimeMetaObjectAccess();
}
