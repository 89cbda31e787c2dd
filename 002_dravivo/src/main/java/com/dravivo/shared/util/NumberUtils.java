package com.dravivo.shared.util;

import scala.Option;

public final class NumberUtils {

    private NumberUtils() {
    }

    /**
     * The int value of the text, or None when it is no int.
     */
    public static Option<Integer> parseInt(String str) {
        try {
            return Option.apply(Integer.valueOf(str));
        } catch (NumberFormatException e) {
            return Option.empty();
        }
    }

    public static boolean isCreatable(String str) {
        return org.apache.commons.lang3.math.NumberUtils.isCreatable(str);
    }
}
