package com.dravivo.connectionbus.util;

import com.dravivo.connectionbus.ConnectionBusConstants;
import com.dravivo.systemwideinterfaces.core.UserException;

import java.math.BigDecimal;

/**
 * Checks values against what the database columns can hold.
 */
public final class DataValidator {

    /**
     * Digits a stored decimal may have before the decimal point: 28 in total, 8 of them after it.
     */
    private static final int MAX_INTEGER_DIGITS = ConnectionBusConstants.DECIMAL_PRECISION - ConnectionBusConstants.DECIMAL_SCALE;

    private DataValidator() {
    }

    public static void checkForOverflowingDecimalValue(String memberName, BigDecimal value) {
        if (value.precision() - value.scale() > MAX_INTEGER_DIGITS) {
            throw new UserException(UserException.ExceptionCategory.Custom, "The value of '" + memberName + "' (" + value.toPlainString()
                    + ") has more than " + MAX_INTEGER_DIGITS + " digits before the decimal point and cannot be stored.");
        }
    }
}
