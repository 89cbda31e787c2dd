/*
 * A checked platform exception that can be built from a message, a cause or both, and adds no
 * state of its own.
 */
package com.dravivo.systemwideinterfaces;

public class DravivoException extends Exception {
    private static final long serialVersionUID = 1L;

    public DravivoException(String message) {
        super(message);
    }

    public DravivoException(Throwable cause) {
        super(cause);
    }

    public DravivoException(String message, Throwable cause) {
        super(message, cause);
    }
}
