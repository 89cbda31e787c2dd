/*
 * Holds an ordered list of join elements that are rendered one after another. Callers can add,
 * look up, remove and iterate elements. Lookup by element uses identity while removal uses equals,
 * and lookup by location compares aliases or names. Cloning deep-copies every element.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

public class JoinClause implements Iterable<JoinClauseElement>, Cloneable {
  private List<JoinClauseElement> elements;

  public JoinClause() {
    this.elements = new ArrayList<JoinClauseElement>();
  }
  
  /**
   * Sizes the list to the argument count and copies the references, so the varargs array stays
   * independent of the clause.
   */
  public JoinClause(JoinClauseElement... elements) {
    List<JoinClauseElement> elementList = new ArrayList<JoinClauseElement>(elements.length);
    for(JoinClauseElement element: elements) {
      elementList.add(element);
    }
    this.elements = elementList;
  }
  
  public JoinClause addElements(JoinClauseElement... elements) {
    for(JoinClauseElement element: elements) {
      this.elements.add(element);
    }
    return this;
  }
  
  public List<JoinClauseElement> getElements() {
    return this.elements;
  }

  public int size() {
    return this.elements.size();
  }
  
  @Override
  public Iterator<JoinClauseElement> iterator() {
    return this.elements.iterator();
  }
  
  /**
   * Compares the <code>JoinClauseElement</code> instances in this join clause
   * with <code>joinClauseElement</code>. This does a pointer comparison.
   */
  public boolean contains(JoinClauseElement joinClauseElement) {
    return this.elements.stream().anyMatch(knownJoinElement -> knownJoinElement == joinClauseElement);
  }

  /**
   * Checks that the alias or the name of <code>fromLocation</code> is contained 
   * by one of the <code>JoinClauseElement</code>s in this join clause.
   */
  public boolean contains(FromLocation fromLocation) {
    // An empty clause or a null location never matches.
    if( this.elements.size() <= 0 || fromLocation == null) {
      return false;
    }
    for( JoinClauseElement joinClauseElement : this.elements ) {
      if( joinClauseElement.getFromLocation() != null ) {
        FromLocation currentFromLocation = joinClauseElement.getFromLocation(); 
        // An element location that has an alias is matched only by alias, never by name. For
        // example, element alias "o" matches a FROM location aliased "o" but not an unaliased
        // location with the same name.
        if(currentFromLocation.alias != null) {
          if( currentFromLocation.alias.equals( fromLocation.alias ) ) {
            return true;
          }            
        } else if( currentFromLocation.getName().equals( fromLocation.getName() ) ) {
          return true;
        }
      }
    }
    return false;
  }
  
  /**
   * Uses List.remove, so it removes the first element that is equal by equals, unlike the identity
   * test in contains.
   */
  public boolean removeElement(JoinClauseElement element) {
    return this.elements.remove(element);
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
    JoinClause other = (JoinClause) obj;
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
  public String toString() {
    StringBuilder joinClauseBuilder = new StringBuilder();
    
    // Elements are concatenated with nothing between them, because each element's text already
    // begins with a space.
    for(JoinClauseElement joinClauseElement : this.elements) {
      joinClauseBuilder.append( joinClauseElement.toString() );
    }
    
    return joinClauseBuilder.toString();
  }
  
  @Override
  public JoinClause clone() {   
    final int elementCount = this.elements.size();
    
    // Clones each element and passes the resulting array to the varargs constructor, so the copy
    // shares no element with this clause.
    JoinClauseElement[] clonedJoinElements = this.elements.stream()
                                                          .map(joinElement -> joinElement.clone())
                                                          .collect(Collectors.toList())
                                                          .toArray(new JoinClauseElement[elementCount]);
    
    return new JoinClause(clonedJoinElements);
  }
}
