/*
 * Checked connection bus exception for configuration problems, offering message,
 * message-plus-cause and cause-only constructors.
 */
package com.dravivo.connectionbus;

import com.dravivo.basis.connectionbus.ConnectionBusException;

public class ConnectionBusConfigurationException extends ConnectionBusException {

    private static final long serialVersionUID = 7150007967872427756L;

    public ConnectionBusConfigurationException(String message) {
        super(message);
    }

    public ConnectionBusConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
    
    public ConnectionBusConfigurationException(Throwable cause) {
        super(cause);
    }
    
    /**
     * Returns this without recording frames, so the exception is cheaper to create but carries an
     * empty stack trace.
     */
    @Override
    public synchronized Throwable fillInStackTrace() {
        return this;
    }
}
