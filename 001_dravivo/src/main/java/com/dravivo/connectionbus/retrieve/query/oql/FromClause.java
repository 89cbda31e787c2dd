/*
 * Holds the ordered FROM elements of an OQL statement and renders them comma-separated. Equality,
 * hashing and cloning all go through the element list in order, and clone deep-copies each element
 * through FromClauseElement.clone.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

import java.util.ArrayList;
import java.util.List;

/**
 * Class reflecting the FROM clause of an OQL-statement.
 * E.g. the clause "FROM Module.Order o, Module.OrderLine l" contains 2 elements (see {@link Location}):
 * <ol>
 *  <li>Module.Order with alias "o"
 *  <li>Module.OrderLine with alias l
 * </ol>
 */
public class FromClause implements Cloneable {
  private List<FromClauseElement> elements;

  public FromClause() {
    elements = new ArrayList<FromClauseElement>();
  }

  /**
   * Copies the given references into a new list, so later changes to the varargs array do not
   * affect the clause.
   */
  public FromClause(FromClauseElement... fromClauseElements) {
    List<FromClauseElement> collection = new ArrayList<FromClauseElement>();
    for (FromClauseElement element : fromClauseElements) {
      collection.add(element);
    }
    elements = collection;
  }

  public FromClause addElements(FromClauseElement... elements) {
    for (FromClauseElement element : elements) {
      this.elements.add(element);
    }
    return this;
  }

  /**
   * Returns the live list, so changes made through it change this clause and its equals and
   * hashCode.
   */
  public List<FromClauseElement> getElements() {
    return elements;
  }

  public String toString() {
    StringBuilder result = new StringBuilder();
    int index = 0;
    for (FromClauseElement element : elements) {
      // The post-increment puts the separator before every element but the first; for example, two
      // aliased locations give "Module.Order AS o, Module.OrderLine AS l".
      if (index++ != 0) {
        result.append(", ");
      }
      result.append(element.toString());
    }
    return result.toString();
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result
        + ((elements == null) ? 0 : elements.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    FromClause other = (FromClause) obj;
    if (elements == null) {
      if (other.elements != null) {
        return false;
      }
    } else if (!elements.equals(other.elements)) {
      return false;
    }
    return true;
  }

  @Override
  public FromClause clone() {
    // Starts from an empty clause and adds a clone of each element, so editing the copy never
    // touches this clause's elements.
    FromClause clone = new FromClause();
    for (FromClauseElement fromClauseElement : this.elements) {
      clone.elements.add(fromClauseElement.clone());
    }
    return clone;
  }
}
