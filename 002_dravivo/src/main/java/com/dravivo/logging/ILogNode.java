package com.dravivo.logging;

public interface ILogNode {
    void trace(Object message);

    void debug(Object message);

    void info(Object message);

    void warn(Object message);

    void error(Object message);

    void error(Object message, Throwable cause);

    boolean isTraceEnabled();

    boolean isDebugEnabled();
}
