package com.dravivo.shared.util;

import org.apache.commons.text.StringEscapeUtils;

public final class StringUtils {
    private StringUtils() {
    }

    public static String unescapeXml(String text) {
        return StringEscapeUtils.unescapeXml(text);
    }

    public static int countMatches(String text, String sub) {
        return org.apache.commons.lang3.StringUtils.countMatches(text, sub);
    }

    public static String substringAfterLast(String text, String separator) {
        return org.apache.commons.lang3.StringUtils.substringAfterLast(text, separator);
    }

    public static String substringBeforeLast(String text, String separator) {
        return org.apache.commons.lang3.StringUtils.substringBeforeLast(text, separator);
    }
}
