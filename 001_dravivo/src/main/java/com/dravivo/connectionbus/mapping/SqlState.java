/*
 * Plain holder pairing a database error code with its SQL state string.
 */
package com.dravivo.connectionbus.mapping;

public class SqlState {
  public int errorCode;
  public String state;

  public SqlState(int errorCode, String state) {
    this.errorCode = errorCode;
    this.state = state;
  }
}
