/*
 * Names of the log nodes used for connection bus and data storage logging. RequestAnalyzer, for
 * example, takes its logger from CONNECTIONBUS_RETRIEVE.
 */
package com.dravivo.connectionbus;

public class LogCategory {
    public static final String CONNECTIONBUS = "ConnectionBus";
    public static final String CONNECTIONBUS_MAPPING = "ConnectionBus_Mapping";
    public static final String CONNECTIONBUS_RETRIEVE = "ConnectionBus_Retrieve";
    public static final String CONNECTIONBUS_SECURITY = "ConnectionBus_Security";
    public static final String CONNECTIONBUS_UPDATE = "ConnectionBus_Update";
    public static final String CONNECTIONBUS_QUERIES = "ConnectionBus_Queries";
    public static final String CONNECTIONBUS_SYNCHRONIZE = "ConnectionBus_Synchronize";
    public static final String CONNECTIONBUS_VALIDATION = "ConnectionBus_Validation";
    public static final String DATASTORAGE_QUERYHANDLING = "DataStorage_QueryHandling";
    public static final String DATASTORAGE_QUERYPLAN = "DataStorage_QueryPlan";
}
