/*
 * Runs requests against the connection bus: a get request yields a data table, a store request
 * returns nothing.
 */
package com.dravivo.basis.connectionbus;

import com.dravivo.basis.connectionbus.data.DataTable;
import com.dravivo.basis.connectionbus.requests.types.GetRequest;
import com.dravivo.basis.connectionbus.requests.types.StoreRequest;
import com.dravivo.systemwideinterfaces.core.IContext;

public interface ConnectionBus {
    /**
     * The result is a Scala Option, so a caller must handle the empty case as well as a table.
     */
    scala.Option<DataTable> doRequest(IContext context, GetRequest request) throws ConnectionBusException;

    void doRequest(IContext context, StoreRequest request) throws ConnectionBusException;
}
