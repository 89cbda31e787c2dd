/*
 * Lists supported database systems; getType matches a name case-insensitively and throws for
 * unknown names.
 */
package com.dravivo.connectionbus.connections.jdbc;

public enum DbmsType {
    DB2,
    HSQLDB,
    MYSQL,
    ORACLE,
    POSTGRESQL,
    SAPHANA,
    SQLSERVER;

    public static DbmsType getType(String dbmsName) {
        return DbmsType.valueOf(dbmsName.toUpperCase());
    }
}
