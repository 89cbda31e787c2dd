/*
 * An unchecked exception that carries a Custom or Security category next to its message and
 * optional cause. Handlers can branch on the category rather than on the message text.
 */
package com.dravivo.systemwideinterfaces.core;

import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

public class UserException extends DravivoRuntimeException {
    private static final long serialVersionUID = 1L;

    public enum ExceptionCategory {
        Custom,
        Security
    }

    /**
     * This field is final and set by both constructors, so the category never changes after
     * construction; a null category is stored as given.
     */
    private final ExceptionCategory category;

    public UserException(ExceptionCategory category, String message) {
        super(message);
        this.category = category;
    }

    public UserException(ExceptionCategory category, String message, Throwable cause) {
        super(message, cause);
        this.category = category;
    }

    public ExceptionCategory getCategory() {
        return category;
    }
}
