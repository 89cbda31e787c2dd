/*
 * Describes one join: its operator, the joined FROM location and an optional ON condition. Setters
 * return this for chaining, and equals and hashCode cover all three parts. toString renders the
 * join text, and clone copies the location and the condition.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

public class JoinClauseElement implements Cloneable {
  private FromLocation fromLocation;
  private WhereClause  whereClause;
  private JoinOperator operator;
  
  /**
   * Wraps the type in a new JoinOperator. The location and condition stay null until they are set.
   */
  public JoinClauseElement(JoinOperator.JoinOperatorType type) {
    JoinOperator operatorType = new JoinOperator();
    operatorType.setType( type );
    setOperator(operatorType);
  }
  
  public JoinClauseElement(JoinOperator.JoinOperatorType type, FromLocation fromLocation, WhereClause whereClause) {
    JoinOperator operatorType = new JoinOperator();
    operatorType.setType(type);
    setOperator(operatorType);
    this.fromLocation = fromLocation;
    this.whereClause = whereClause;
  }
  
  public FromLocation getFromLocation() {
    return fromLocation;
  }

  public JoinClauseElement setFromLocation(FromLocation fromLocation) {
    this.fromLocation = fromLocation;
    return this;
  }

  public WhereClause getWhereClause() {
    return whereClause;
  }

  public JoinClauseElement setWhereClause(WhereClause whereLocation) {
    this.whereClause = whereLocation;
    return this;
  }

  
  public JoinOperator getOperator() {
    return operator;
  }

  public JoinClauseElement setOperator(JoinOperator operator) {
    this.operator = operator;
    return this;
  }
  
  /**
   * Creates an operator if none exists; otherwise it changes the type of the existing operator
   * object, which also affects any other holder of that object.
   */
  public JoinClauseElement setOperatorType( JoinOperator.JoinOperatorType type ) {
    if(this.operator == null) {
      this.operator = new JoinOperator( type );
    } else {
      this.operator.setType( type );
    }
    return this;
  }
  
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result
        + ((fromLocation == null) ? 0 : fromLocation.hashCode());
    result = prime * result
        + ((operator == null) ? 0 : operator.hashCode());
    result = prime * result
        + ((whereClause == null) ? 0 : whereClause.hashCode());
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
    JoinClauseElement other = (JoinClauseElement) obj;
    if (fromLocation == null) {
      if (other.fromLocation != null) {
        return false;
      }
    } else if (!fromLocation.equals(other.fromLocation)) {
      return false;
    }
    if (operator == null) {
      if (other.operator != null) {
        return false;
      }
    } else if (!operator.equals(other.operator)) {
      return false;
    }
    if (whereClause == null) {
      if (other.whereClause != null) {
        return false;
      }
    } else if (!whereClause.equals(other.whereClause)) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    StringBuilder joinClauseElement = new StringBuilder();
    // Needs a non-null operator. The leading and trailing spaces let JoinClause concatenate
    // elements directly, for example " LEFT OUTER JOIN Module.Order AS o ON " followed by the
    // condition.
    joinClauseElement.append(" " + this.operator.toString() + " ");
    FromLocation fromLocation = this.getFromLocation();
    if (fromLocation != null) {
      joinClauseElement.append( fromLocation.toString() );
     } else {
       throw new RuntimeException( "No from element specified for this join." );
     }
 
     WhereClause whereClause = this.getWhereClause();
     // The ON part is optional and is left out when no condition is set.
     if( whereClause != null ) {
       joinClauseElement.append( " ON " );
       joinClauseElement.append( whereClause.toString() );
     }
     
    return joinClauseElement.toString();
  }

  @Override
  public JoinClauseElement clone() {
    // The operator is rebuilt from its type alone, so the copy gets its own operator object. This
    // requires the operator to be non-null.
    JoinClauseElement theClone =  new JoinClauseElement( this.operator.getType());

    // The location and condition are cloned, so the copy can be edited without touching this
    // element.
    if(this.fromLocation != null) {
      theClone.fromLocation = this.fromLocation.clone();
    }
    if(this.whereClause != null) {
      theClone.whereClause = this.whereClause.clone();
    }
    return theClone;
  }
}
