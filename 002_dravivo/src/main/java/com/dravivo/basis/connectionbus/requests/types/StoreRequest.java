/*
 * A store request, told apart by its CREATE, READ, UPDATE or DELETE kind.
 */
package com.dravivo.basis.connectionbus.requests.types;

import com.dravivo.basis.connectionbus.requests.StoreType;

public interface StoreRequest {
    StoreType getStoreType();
}
