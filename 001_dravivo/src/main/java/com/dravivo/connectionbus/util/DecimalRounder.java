/*
 * Holds one rounding mode, fixed at construction, and round applies it to bring a decimal to
 * ConnectionBusConstants.DECIMAL_SCALE. A null value passes through as null. A value the mode
 * refuses to round becomes a ConnectionBusRuntimeException that names the column.
 */
package com.dravivo.connectionbus.util;

import com.dravivo.connectionbus.ConnectionBusConstants;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Rounds decimals to the stored scale with the project's rounding mode, e.g. 1.234567895 with
 * HALF_UP gives 1.23456790.
 */
public class DecimalRounder {

    private final RoundingMode roundingMode;

    public DecimalRounder(RoundingMode roundingMode) {
        this.roundingMode = roundingMode;
    }

    public BigDecimal round(BigDecimal value, String columnName) {
        if (value == null) {
            return null;
        }
        try {
            // setScale also pads, so a value with fewer places gets trailing zeros up to the
            // scale, e.g. 2.5 becomes 2.50…0.
            return value.setScale(ConnectionBusConstants.DECIMAL_SCALE, roundingMode);
        } catch (ArithmeticException e) {
            // Only RoundingMode.UNNECESSARY refuses to round.
            throw new ConnectionBusRuntimeException("Decimal value " + value.toPlainString() + " of '" + columnName
                    + "' has more than " + ConnectionBusConstants.DECIMAL_SCALE + " decimal places and rounding mode " + roundingMode + " does not round it.", e);
        }
    }
}
