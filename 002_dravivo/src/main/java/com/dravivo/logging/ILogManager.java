package com.dravivo.logging;

public interface ILogManager {

    /**
     * Returns the log node with the given name; the same name gives the same node.
     */
    ILogNode getLogNode(String name);
}
