/*
 * Caches table schemas and SQL text per request so they can be reused instead of rebuilt. Four
 * separate Hashtables keep create and delete entries apart. Create schemas, delete schemas and
 * create SQL are keyed by a caller-supplied request key, while delete SQL is keyed by the schema's
 * unique id. Hashtable is synchronized per call, and it throws NullPointerException for a null key
 * or value. A put on an existing key replaces the earlier entry, and a lookup with no entry
 * returns null.
 */
package com.dravivo.connectionbus;

import com.dravivo.connectionbus.data.InternalDataTableSchema;

import java.util.Hashtable;
import java.util.Map;

/**
 * Cache that stores already created Data Table Schemas and SQL statements for requests, keyed by request.
 */
public class ConnectionBusCache {
        
    private final Map<String, InternalDataTableSchema> createDataTableSchemas = new Hashtable<String, InternalDataTableSchema>();
    private final Map<String, InternalDataTableSchema> deleteDataTableSchemas = new Hashtable<String, InternalDataTableSchema>();

    private final Map<String, String> createSql = new Hashtable<String, String>();
    private final Map<String, String> deleteSql = new Hashtable<String, String>();
    
    public final void addCreateTableSchema(String requestKey, InternalDataTableSchema schema) {
        this.createDataTableSchemas.put(requestKey, schema);
    }
    
    public final InternalDataTableSchema getCreateDataTableSchema(String requestKey) {
        return this.createDataTableSchemas.get(requestKey);
    }
    
    public final void addDeleteTableSchema(String requestKey, InternalDataTableSchema schema) {
        this.deleteDataTableSchemas.put(requestKey, schema);
    }
    
    public final InternalDataTableSchema getDeleteDataTableSchema(String requestKey) {
        return this.deleteDataTableSchemas.get(requestKey);
    }
    
    public final void addCreateSql(String requestKey, String sql) {
        this.createSql.put(requestKey, sql);
    }
    
    public final String getCreateSql(String requestKey) {
        return this.createSql.get(requestKey);
    }
    
    /**
     * The key is the schema's getUniqueId(), not a request key, so every request that resolves to
     * the same schema shares one delete statement.
     */
    public final void addDeleteSql(InternalDataTableSchema schema, String sql) {
        this.deleteSql.put(schema.getUniqueId(), sql);
    }
    
    public final String getDeleteSql(InternalDataTableSchema schema) {
        return this.deleteSql.get(schema.getUniqueId());
    }
    
}
