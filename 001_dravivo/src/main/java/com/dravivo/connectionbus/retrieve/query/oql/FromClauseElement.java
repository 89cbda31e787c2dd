/*
 * Common contract for anything listed in a FROM clause, supporting aliasing and cloning.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

public interface FromClauseElement {

  public FromClauseElement setAlias(String alias);
  public String getName();
  public String getUniqueName();
  FromClauseElement clone();
}
