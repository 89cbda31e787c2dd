/*
 * An unchecked platform exception with the usual constructor forms and no state of its own.
 * StorageService wraps its IOExceptions in it, and UserException extends it.
 */
package com.dravivo.systemwideinterfaces;

public class DravivoRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public DravivoRuntimeException() {
        super();
    }
    public DravivoRuntimeException(String message) {
        super(message);
    }

    public DravivoRuntimeException(Throwable cause) {
        super(cause);
    }

    public DravivoRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
