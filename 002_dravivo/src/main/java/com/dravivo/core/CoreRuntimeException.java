/*
 * Exception of the core built on DravivoRuntimeException; its three constructors pass the message,
 * the cause or both straight up, and it adds no state.
 */
package com.dravivo.core;

import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

public class CoreRuntimeException extends DravivoRuntimeException {
    private static final long serialVersionUID = 1L;

    public CoreRuntimeException(String message) {
        super(message);
    }

    public CoreRuntimeException(Throwable cause) {
        super(cause);
    }

    public CoreRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
