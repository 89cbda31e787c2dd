/*
 * A validation rule, known here only by its kind.
 */
package com.dravivo.systemwideinterfaces.core.meta;

public interface IDataValidation {
    enum ValidationType {
        EQUALS, LENGTH, RANGE, REGEX, REQUIRED, UNIQUE
    }

    ValidationType getValidationType();
}
