/*
 * The aggregates a retrieval schema can assign per member in an aggregate row definition.
 */
package com.dravivo.basis.connectionbus.requests;

public enum AggregateFunction {
    COUNT, SUM, AVG, MIN, MAX
}
