/*
 * Checked exception of the core whose three constructors pass the message, the cause or both
 * straight to DravivoException.
 */
package com.dravivo.core;

import com.dravivo.systemwideinterfaces.DravivoException;

public class CoreException extends DravivoException {
    private static final long serialVersionUID = 1L;

    public CoreException(String message) {
        super(message);
    }

    public CoreException(Throwable cause) {
        super(cause);
    }

    public CoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
