package com.dravivo.connectionbus.connections.jdbc.rendering;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;

/**
 * Exception thrown in case of an invalid Query passed to the renderer.
 */

public class InvalidQueryException extends ConnectionBusRuntimeException {
    private static final long serialVersionUID = 3271401691872159882L;

    /**
     * Wraps a failure raised while rendering, keeping it as the cause.
     */
    public InvalidQueryException(Throwable e) {
        super(e);
    }

    /**
     * Used when the query itself cannot be rendered.
     */
    public InvalidQueryException(String message) {
        super(message);
    }

}
