/*
 * A node that accepts child containers; SqlCommandImpl and SqlDescription both implement it.
 */
package com.dravivo.connectionbus.modelsynchronization;

public interface ISqlContainer {
    void addChild(ISqlContainer child);
}
