package com.dravivo.logging;

/**
 * Log levels from the most to the least verbose; a node writes a message when its level is at or
 * below the message's level.
 */
public enum LogLevel {
    TRACE,
    DEBUG,
    INFO,
    WARNING,
    ERROR,
    CRITICAL
}
