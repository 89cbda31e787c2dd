package com.dravivo.connectionbus.retrieve.query.oql;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * OQL element, representing a (link-) path
 * Example: Module.resource1(link1).resource2(link2)
 */
public abstract class Location implements Iterable<String>{
  protected String name;
  protected String alias;
  protected String[] elements;
  private Set<SelectColumnInfo> securityColumnNames;
  
  private final LocationSplitter locationSplitter;

  public Location(String name, String alias, LocationSplitter locationSplitter) {
    // All whitespace is removed before splitting, so names that differ only in spaces compare
    // equal. The name must be non-null.
    name = name.replaceAll("\\s", "");
    this.name = name;
    this.locationSplitter = locationSplitter;
    this.elements = locationSplitter.split(name);
    this.alias = alias;
  }
  
  public Location(String name, LocationSplitter locationSplitter) {
    this(name, null, locationSplitter);
  }
  
  public Location(String name, String alias) {
    this(name, alias, new LocationSplitter());
  }
  
  public Location(String name) {
    this(name, (String)null);
  }
  
  /**
   * Re-splits the current name with the given splitter.
   */
  public Location setLocationSplitter(LocationSplitter locationSplitter) {
    this.elements = locationSplitter.split(this.name);
    return this;
  }
  
  public Location setName(String name) {
    name = name.replaceAll("\\s", "");
    this.name = name;
    this.elements = locationSplitter.split(name);
    return this;
  }

  public String getName() {
    return this.name;
  }

  /**
   * Set the alias for this location.
   * This is normally the alias used in the OQL query.
   */
  public Location setAlias(String alias) {
    this.alias = alias;
    return this;
  }

  /**
   * Get the location alias.
   * Typically, this is the alias used in the originating OQL query.
   */
  public String getAlias() {
    return this.alias;
  }

  public int size() {
    return elements.length;
  }

  /**
   * Throws ArrayIndexOutOfBoundsException when index is outside 0 to size() - 1.
   */
  public String get(int index) {
    return elements[index];
  }

  public String[] getElements() {
    return this.elements;
  }

  public String getFirstElement() {
    return this.elements[0];
  }

  /**
   * Throws when the splitter produced no elements; getUniqueName depends on this when there is no
   * alias.
   */
  public String getLastElement() {
    return this.elements[elements.length - 1];
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((alias == null) ? 0 : alias.hashCode());
    result = prime * result + ((name == null) ? 0 : name.hashCode());
    result = prime * result + ((this.securityColumnNames == null) ? 0 : this.securityColumnNames.hashCode());
    return result;
  }

  /**
   * Compares class, alias, name and security column member names. elements is not compared because
   * it is derived from name.
   */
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
    Location other = (Location) obj;
    return Objects.equals(this.alias, other.alias)
        && Objects.equals(this.name, other.name)
        && equalSecurityColumnNames(this.securityColumnNames, other.securityColumnNames);
  }

  /**
   * Compare two sets of security column infos by their member names.
   * 
   * @param myNames The first set of security column infos, may be null
   * @param otherNames The second set of security column infos, may be null
   * @return True if both sets contain the same member names, or if both sets are null
   */
  public static boolean equalSecurityColumnNames(Set<SelectColumnInfo> myNames, Set<SelectColumnInfo> otherNames) {
    return Objects.equals(namesFromInfos(myNames) , namesFromInfos(otherNames) );
  }

  private static Set<String> namesFromInfos(Set<SelectColumnInfo> myNames) {
    return myNames == null ? null: myNames.stream().map(SelectColumnInfo::getMemberName).collect(Collectors.toSet());
  }
  
  @Override
  public String toString() {
    String result = getName();
    // An empty alias is treated like none. For example, "Module.Order" with alias "o" prints
    // "Module.Order AS o".
    if( this.getAlias() != null && !this.getAlias().equals( "" ) ) {
      result += " AS " + this.getAlias();
    }
    return result;      
  }

  /**
   * An empty alias counts as none, and then the last path element is used.
   */
  public String getUniqueName() {
    return alias == null || alias.isEmpty() ? getLastElement() : alias;
  }

  @Override
  public Iterator<String> iterator() {
    // Backed by the elements array, so remove throws UnsupportedOperationException.
    return Arrays.asList( elements ).iterator();
  }
  
  /**
   * Get the accessible column names for this location
   * @return All accessible column names for this location, or null if none have been set
   */
  public Set<SelectColumnInfo> getSecurityColumnNames() {
    // Returns the stored set itself, not a copy.
    return securityColumnNames;
  }

  /**
   * A null array leaves the current set unchanged. Duplicates collapse and first-seen order is
   * kept.
   */
  public Location setSecurityColumnNames(SelectColumnInfo... selectColumnNames) {
    if(selectColumnNames != null) {
      Set<SelectColumnInfo> collection = new LinkedHashSet<SelectColumnInfo>(selectColumnNames.length);
      for(SelectColumnInfo columnName: selectColumnNames) {
        collection.add(columnName);
      }
      securityColumnNames = collection;
    }
    return this;
  }
  
  public Location setSecurityColumnNames(Set<SelectColumnInfo> selectColumnNames) {
    this.securityColumnNames = selectColumnNames;
    return this;
  }
  
  /**
   * Stores the shared EMPTY_SET, so it must not be modified through getSecurityColumnNames.
   */
  public Location setAccessToAll() {
    this.securityColumnNames = SelectColumn.EMPTY_SET;
    return this;
  }
  
  /**
   * Shallow copy: the elements array and the security set are shared with the original. Only a
   * subclass that implements Cloneable can be cloned; otherwise this throws.
   */
  @Override
  public Location clone() {
    Location theClone;
    try {
      theClone = (Location) super.clone();
    } catch(CloneNotSupportedException error) {
      throw new ConnectionBusRuntimeException(error); // should never happen because subclass implements cloneable
    }
    return theClone;
  }
}
