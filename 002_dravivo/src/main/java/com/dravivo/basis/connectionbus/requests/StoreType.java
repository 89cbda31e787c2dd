/*
 * The four CRUD kinds a StoreRequest reports through getStoreType.
 */
package com.dravivo.basis.connectionbus.requests;

public enum StoreType {
    CREATE, READ, UPDATE, DELETE
}
