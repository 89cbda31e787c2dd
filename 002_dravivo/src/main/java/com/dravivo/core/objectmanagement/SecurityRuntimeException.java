/*
 * Subclass of CoreRuntimeException whose three constructors pass the message, the cause or both up
 * unchanged; it adds no state of its own.
 */
package com.dravivo.core.objectmanagement;

import com.dravivo.core.CoreRuntimeException;

public class SecurityRuntimeException extends CoreRuntimeException {
    private static final long serialVersionUID = 1L;

    public SecurityRuntimeException(String message) {
        super(message);
    }

    public SecurityRuntimeException(Throwable cause) {
        super(cause);
    }

    public SecurityRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
