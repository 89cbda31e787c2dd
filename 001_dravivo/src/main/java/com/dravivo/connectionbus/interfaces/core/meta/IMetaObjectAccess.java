package com.dravivo.connectionbus.interfaces.core.meta;

import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * An access rule of an entity as the connection bus reads it; runtimeMetaObjectAccess gives the
 * runtime's view of the same rule.
 */
public interface IMetaObjectAccess {
  public UUID getId();
  public boolean isAllowCreate();
  public boolean isAllowDelete();
  public String getXpathConstraint();
  public List<String> getAllowedUserRoles();
  public Set<String> getReadAccessMembers();
  public Set<String> getWriteAccessMembers();
  public boolean providesReadAccess(String memberName);
  public boolean providesWriteAccess(String memberName);
  public Set<UUID> getIdsOfSameXPathConstraints();
  public com.dravivo.systemwideinterfaces.core.meta.IMetaObjectAccess runtimeMetaObjectAccess();
}
