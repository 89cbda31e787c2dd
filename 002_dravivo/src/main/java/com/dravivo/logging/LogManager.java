/*
 * Keeps one LogNode per name in a concurrent map, created on first request, and lets the level of
 * any node be changed later. Each node filters messages by the enum order of LogLevel. It writes
 * each message that passes as one line to System.out with timestamp, level and name, followed by a
 * stack trace when there is one. setLogLevel goes through getLogNode, so setting a level for a new
 * name creates its node.
 */
package com.dravivo.logging;

import java.io.PrintStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.osgi.service.component.annotations.Component;

/**
 * The runtime's log manager: one node per name, each with its own level (INFO unless set), all
 * writing to the console.
 */
@Component(service = ILogManager.class)
public class LogManager implements ILogManager {

    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    private final ConcurrentMap<String, LogNode> nodes = new ConcurrentHashMap<>();

    @Override
    public ILogNode getLogNode(String name) {
        // computeIfAbsent creates just one node when several threads ask for a new name at once,
        // so all callers share it and see its level changes.
        return nodes.computeIfAbsent(name, LogNode::new);
    }

    public void setLogLevel(String nodeName, LogLevel level) {
        ((LogNode) getLogNode(nodeName)).level = level;
    }

    private static final class LogNode implements ILogNode {
        private final String name;
        /**
         * volatile so that a level set by setLogLevel on one thread is seen by threads logging on
         * others.
         */
        private volatile LogLevel level = LogLevel.INFO;

        private LogNode(String name) {
            this.name = name;
        }

        @Override
        public void log(LogLevel messageLevel, Object message, Throwable t) {
            // A message passes when its level is at or after the node's level in enum order. With
            // the default INFO (2), DEBUG (1) is dropped and WARNING (3) is written.
            if (messageLevel.compareTo(level) < 0) {
                return;
            }
            // A Throwable logged as the message brings its stack trace, as error(e) expects.
            if (t == null && message instanceof Throwable) {
                t = (Throwable) message;
            }
            PrintStream out = System.out;
            // Holding the lock on System.out keeps the line and its stack trace together when
            // several threads log at once.
            synchronized (out) {
                out.println(LocalDateTime.now().format(TIMESTAMP) + " " + messageLevel + " " + name + ": " + message);
                if (t != null) {
                    t.printStackTrace(out);
                }
            }
        }

        @Override
        public boolean isTraceEnabled() {
            // True only at level TRACE; isDebugEnabled below is true at TRACE or DEBUG.
            return level.compareTo(LogLevel.TRACE) <= 0;
        }

        @Override
        public boolean isDebugEnabled() {
            return level.compareTo(LogLevel.DEBUG) <= 0;
        }
    }
}
