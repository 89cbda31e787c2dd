/*
 * Holds the join kind, which defaults to INNER, and renders it as the OQL join keywords. equals
 * and hashCode compare only the type.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

public class JoinOperator implements Cloneable {

  public static enum JoinOperatorType {
    INNER,
    LEFT_OUTER,
    RIGHT_OUTER,
    FULL_OUTER;
  }
  
  private JoinOperatorType type = JoinOperatorType.INNER;

  /**
   * Copied by clone but not part of equals or hashCode.
   */
  private boolean isPreviousMemberAdded = false;
  
  public JoinOperator() {
    this.type = JoinOperatorType.INNER;
  }
  
  public JoinOperator(JoinOperatorType type) {
    this.type = type;    
  }
  
  public JoinOperatorType getType() {
    return this.type;
  }

  public JoinOperator setType(JoinOperatorType joinOperator) {
    this.type = joinOperator;
    return this;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((type == null) ? 0 : type.hashCode());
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
    JoinOperator other = (JoinOperator) obj;
    if (type != other.type) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    
    String joinMode = "";
    
    switch (this.getType()) {
    case LEFT_OUTER:
      joinMode = "LEFT OUTER JOIN";
      break;
    case RIGHT_OUTER:
      joinMode = "RIGHT OUTER JOIN";
      break;
    case FULL_OUTER:
      joinMode = "FULL OUTER JOIN";
      break;
    // INNER has no case of its own and is rendered by this default branch.
    default:
      joinMode = "INNER JOIN";
      break;
    }
    
    return joinMode;
  }
  
  @Override
  public JoinOperator clone() {
    // Builds a new operator and copies both fields, so the copy can change its type independently
    // of the original.
    JoinOperator theClone =  new JoinOperator();
    theClone.isPreviousMemberAdded = this.isPreviousMemberAdded;
    theClone.type = this.type;
    return theClone;
  }
}
