/*
 * A query handler known only by its name.
 */
package com.dravivo.basis.connectionbus.handler;

public interface DataSourceQueryHandler {
    String name();
}
