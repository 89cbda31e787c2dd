/*
 * A Location for FROM clauses that splits its name with SlashLocationSplitter and narrows setAlias
 * and clone to return FromLocation, so calls chain without casts.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

/**
 * Location for FROM clause
 *
 */
public class FromLocation extends Location implements FromClauseElement, Cloneable  {

  public FromLocation(String name) {
    super(name, new SlashLocationSplitter());
  }

  public FromLocation(String name, String alias) {
    super(name, alias, new SlashLocationSplitter());
  }

  @Override
  public FromLocation setAlias(String alias) {
    super.setAlias(alias);
    return this;
  }

  @Override
  public FromLocation clone() {
    return (FromLocation) super.clone();
  }
}
