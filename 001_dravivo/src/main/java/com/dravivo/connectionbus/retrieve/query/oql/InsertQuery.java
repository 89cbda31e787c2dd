/*
 * Builds an OQL INSERT statement from a target location, a list of update terms and an optional
 * select query that supplies the rows. Terms are added through addTerm or addUpdateTerm. toString
 * renders the location and the terms, and equals and hashCode compare only those two, ignoring the
 * select query.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

public class InsertQuery implements Cloneable{

  private FromLocation location;

  /**
   * Created eagerly, so addTerm and addUpdateTerm can be called without any setup.
   */
  private InsertTerms insertTerms = new InsertTerms();
  
  private SelectQuery insertSelectQuery;


  public InsertQuery addUpdateTerm( UpdateTerm term ) {
    insertTerms.addTerm( term );
    return this;
  }

  public InsertQuery addTerm( String term ) {
    // Wraps the plain string as a SelectorLocation inside a new UpdateTerm.
    insertTerms.addTerm( new UpdateTerm( new SelectorLocation( term ) ) );
    return this;
  }
  
  /**
   * Location and terms are cloned, so changing the copy never touches this query.
   * The insert select query is shared with the copy, not cloned.
   */
  @Override
  public InsertQuery clone() {
    InsertQuery insertQuery = new InsertQuery();
    if(this.location != null) {
      insertQuery.location = this.location.clone();
    }
    if(this.insertTerms != null) {
      insertQuery.insertTerms = this.insertTerms.clone();
    }
    insertQuery.insertSelectQuery = this.insertSelectQuery;
    return insertQuery;
  }

  /**
   * Consistent with equals: the insert select query takes no part in either method.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result
        + ((insertTerms == null) ? 0 : insertTerms.hashCode());
    result = prime * result + ((location == null) ? 0 : location.hashCode());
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
    InsertQuery other = (InsertQuery) obj;
    if (insertTerms == null) {
      if (other.insertTerms != null) {
        return false;
      }
    } else if (!insertTerms.equals(other.insertTerms)) {
      return false;
    }
    if (location == null) {
      if (other.location != null) {
        return false;
      }
    } else if (!location.equals(other.location)) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    StringBuilder insertQueryStringBuilder = new StringBuilder();
    // The output is "INSERT INTO " followed by the location, then a space and the terms. The
    // select query is not rendered, and a null location leaves only the prefix and the terms.
    insertQueryStringBuilder.append( "INSERT INTO " );
    if(location != null) {
      insertQueryStringBuilder.append( this.location );
    }
    if(insertTerms != null) {
      insertQueryStringBuilder.append( " " );
      insertQueryStringBuilder.append( this.insertTerms );
    }
    return insertQueryStringBuilder.toString();
  }


  public FromLocation getLocation() {
    return location;
  }

  public InsertQuery setLocation( FromLocation location ) {
    this.location = location;
    return this;
  }
  
  /**
   * Shorthand that wraps the name in a FromLocation without an alias.
   */
  public InsertQuery setLocation(String location) {
    return setLocation(new FromLocation(location));
  }

  /**
   * Returns the live terms object, so changes made through it alter this query.
   */
  public InsertTerms getInsertTerms() {
    return this.insertTerms;
  }

  public final InsertQuery setInsertSelectQuery( SelectQuery insertSelectQuery ) {
    this.insertSelectQuery= insertSelectQuery;
    return this;
  }
  public final SelectQuery getInsertSelectQuery() {
    return insertSelectQuery;
  }

}
