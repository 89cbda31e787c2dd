/*
 * The two result kinds a request can ask for: RAW or ENTITY.
 */
package com.dravivo.basis.connectionbus.requests;

public enum ResultType {
    RAW, ENTITY
}
