package com.dravivo.shared.util;

import java.text.ParsePosition;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang3.time.FastDateFormat;

public final class DateUtils {

    /**
     * The accepted forms, tried in this order; a form must take the whole text.
     */
    private static final String[] PATTERNS = {
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mm:ss.SSS",
        "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd HH:mm:ss.SSS",
        "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd HH:mm",
        "yyyy-MM-dd"
    };

    private DateUtils() {
    }

    /**
     * Parses the text in the default time zone; throws IllegalArgumentException when no form fits.
     */
    public static Date parseDate(String value) {
        Date date = parse(value, TimeZone.getDefault());
        if (date == null) {
            throw new IllegalArgumentException("'" + value + "' is not a valid date");
        }
        return date;
    }

    /**
     * Parses the text in the given time zone (unless it names an offset); null when no form fits.
     */
    public static ZonedDateTime parseDateIntoZonedDateTime(String value, TimeZone timeZone) {
        Date date = parse(value, timeZone);
        return date == null ? null : date.toInstant().atZone(timeZone.toZoneId());
    }

    private static Date parse(String value, TimeZone timeZone) {
        if (value == null) {
            return null;
        }
        for (String pattern : PATTERNS) {
            ParsePosition position = new ParsePosition(0);
            Date date = FastDateFormat.getInstance(pattern, timeZone).parse(value, position);
            if (date != null && position.getIndex() == value.length()) {
                return date;
            }
        }
        return null;
    }
}
