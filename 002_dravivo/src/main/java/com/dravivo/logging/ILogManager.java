package com.dravivo.logging;

public interface ILogManager {
    ILogNode getLogNode(String name);
}
