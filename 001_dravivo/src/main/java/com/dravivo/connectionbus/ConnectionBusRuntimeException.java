/*
 * Unchecked connection bus exception that passes its cause, description, or both straight to the
 * superclass.
 */
package com.dravivo.connectionbus;

import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

public class ConnectionBusRuntimeException extends DravivoRuntimeException {
    private static final long serialVersionUID = 368322766331069188L;

    public ConnectionBusRuntimeException(Throwable t) {
        super(t);
    }
    
    public ConnectionBusRuntimeException(String description) {
        super(description);
    }
    
    public ConnectionBusRuntimeException(String description, Throwable cause) {
        super(description, cause);
    }
}
