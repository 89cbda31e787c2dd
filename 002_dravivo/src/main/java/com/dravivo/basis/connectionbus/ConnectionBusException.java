/*
 * The failure that connection bus requests declare, built from a message, a cause or both, each
 * passed unchanged to DravivoException.
 */
package com.dravivo.basis.connectionbus;

import com.dravivo.systemwideinterfaces.DravivoException;

public class ConnectionBusException extends DravivoException {
    private static final long serialVersionUID = 1L;

    public ConnectionBusException(String message) {
        super(message);
    }

    public ConnectionBusException(Throwable cause) {
        super(cause);
    }

    public ConnectionBusException(String message, Throwable cause) {
        super(message, cause);
    }
}
