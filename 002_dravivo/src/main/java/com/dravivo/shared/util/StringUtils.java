/*
 * Static string helpers that each pass their arguments unchanged to the commons-lang3 method of
 * the same name. Their handling of null and empty input is therefore that library's.
 */
package com.dravivo.shared.util;

/**
 * The string helpers the runtime uses, handed on to commons-lang3.
 */
public final class StringUtils {

    /**
     * The private constructor keeps this holder of static methods from being instantiated.
     */
    private StringUtils() {
    }

    public static boolean isNotEmpty(CharSequence cs) {
        return org.apache.commons.lang3.StringUtils.isNotEmpty(cs);
    }

    public static String remove(String str, char remove) {
        return org.apache.commons.lang3.StringUtils.remove(str, remove);
    }

    public static String join(Object[] array, String separator) {
        return org.apache.commons.lang3.StringUtils.join(array, separator);
    }

    public static int countMatches(CharSequence str, CharSequence sub) {
        return org.apache.commons.lang3.StringUtils.countMatches(str, sub);
    }

    public static String substringBeforeLast(String str, String separator) {
        return org.apache.commons.lang3.StringUtils.substringBeforeLast(str, separator);
    }

    /**
     * For example, ("a.b.c", ".") gives "c". A separator that is not found gives "", whereas
     * substringBeforeLast then returns the whole string.
     */
    public static String substringAfterLast(String str, String separator) {
        return org.apache.commons.lang3.StringUtils.substringAfterLast(str, separator);
    }

    /**
     * StringEscapeUtils is deprecated in commons-lang3, and this annotation silences the warning
     * for that one call.
     */
    @SuppressWarnings("deprecation")
    public static String unescapeXml(String str) {
        return org.apache.commons.lang3.StringEscapeUtils.unescapeXml(str);
    }
}
