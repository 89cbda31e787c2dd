/*
 * Describes a model entity at run time: its name and model id, its place in the inheritance tree,
 * its attributes and associations looked up by name or all together, whether it is a file document
 * or has owner and changed-by attributes, and its access rules for a given context, split into
 * those with and without an XPath.
 */
package com.dravivo.connectionbus.interfaces.core.meta;

import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

public interface IMetaObject {
  public String getName();
  public UUID getModelGUID();
  public IMetaObject getSuperObject();
  public List<IMetaObject> getSuperObjects();
  public List<IMetaObject> getSubObjects();
  public boolean isSubClassOf(IMetaObject metaObject);
  public IMetaPrimitive getMetaPrimitive(String name);
  public Collection<? extends IMetaPrimitive> getMetaPrimitives();
  public Collection<? extends IMetaPrimitive> getNonVirtualDeclaredMetaPrimitives();
  public IMetaAssociation getMetaAssociationParent(String name);
  public IMetaAssociation getMetaAssociationChild(String name);
  public Collection<? extends IMetaAssociation> getMetaAssociationsParent();
  public Collection<IMetaAssociation> getDeclaredMetaAssociationsParent();
  public boolean isFileDocument();
  public boolean hasOwnerAttr();
  public boolean hasChangedByAttr();
  public List<IMetaObjectAccess> getMetaObjectAccessesWithXPath(IContext context);
  public List<IMetaObjectAccess> getMetaObjectAccessesWithoutXPath(IContext context);
}
