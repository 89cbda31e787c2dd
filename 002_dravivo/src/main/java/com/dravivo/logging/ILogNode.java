/*
 * Named log sink with one abstract write method, log, and shortcuts per level that all forward to
 * it. A shortcut with no Throwable passes null as t, so every implementation must accept a null t.
 * isTraceEnabled and isDebugEnabled let callers skip building a message that would be dropped.
 */
package com.dravivo.logging;

public interface ILogNode {

    /**
     * Writes the message when the node's level lets it through; t may be null.
     */
    void log(LogLevel level, Object message, Throwable t);

    boolean isTraceEnabled();

    boolean isDebugEnabled();

    default void trace(Object message) { log(LogLevel.TRACE, message, null); }

    default void trace(Object message, Throwable t) { log(LogLevel.TRACE, message, t); }

    default void debug(Object message) { log(LogLevel.DEBUG, message, null); }

    default void debug(Object message, Throwable t) { log(LogLevel.DEBUG, message, t); }

    default void info(Object message) { log(LogLevel.INFO, message, null); }

    default void info(Object message, Throwable t) { log(LogLevel.INFO, message, t); }

    /**
     * warn maps to LogLevel.WARNING; it is the one shortcut whose name differs from its level.
     */
    default void warn(Object message) { log(LogLevel.WARNING, message, null); }

    default void warn(Object message, Throwable t) { log(LogLevel.WARNING, message, t); }

    default void error(Object message) { log(LogLevel.ERROR, message, null); }

    default void error(Object message, Throwable t) { log(LogLevel.ERROR, message, t); }

    default void critical(Object message) { log(LogLevel.CRITICAL, message, null); }

    default void critical(Object message, Throwable t) { log(LogLevel.CRITICAL, message, t); }
}
