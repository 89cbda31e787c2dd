package com.dravivo.basis.connectionbus.requests;

public enum AggregateFunction {
    SUM, COUNT, AVG, MIN, MAX
}
