/*
 * Unchecked exception carrying the name of a database, which callers read back through
 * getDatabaseName.
 */
package com.dravivo.connectionbus;

import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

public class ConnectionBusNoDbExistRuntimeException extends DravivoRuntimeException {

	private static final long serialVersionUID = 5594654696168060598L;

	private final String dbname;
	
	public ConnectionBusNoDbExistRuntimeException(String dbname) {
		// No message is passed up, so the database name is available only through the getter.
		super();
		this.dbname = dbname;
	}
	
	public String getDatabaseName() {
		return dbname;
	}

}
