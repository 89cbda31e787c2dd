/*
 * Describes a model association: its model GUID, name, parent and child meta objects, and owner
 * setting.
 */
package com.dravivo.connectionbus.interfaces.core.meta;

import java.util.UUID;

public interface IMetaAssociation {
  static enum AssociationOwner {
    DEFAULT, BOTH
  }
  public UUID getModelGuid();
  public String getName();
  public IMetaObject getParent();
  public IMetaObject getChild();
  public AssociationOwner getOwner();
}
