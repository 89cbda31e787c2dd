/*
 * Subclass of CoreRuntimeException whose three constructors pass the message, the cause or both up
 * unchanged.
 */
package com.dravivo.core.objectmanagement.member;

import com.dravivo.core.CoreRuntimeException;

public class InvalidImageException extends CoreRuntimeException {
    private static final long serialVersionUID = 1L;

    public InvalidImageException(String message) {
        super(message);
    }

    public InvalidImageException(Throwable cause) {
        super(cause);
    }

    public InvalidImageException(String message, Throwable cause) {
        super(message, cause);
    }
}
