package com.dravivo.util.timezone;

import com.dravivo.systemwideinterfaces.core.IContext;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public final class TimeZoneUtil {
	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	private TimeZoneUtil() {
	}

	public static TimeZone getUTCTimeZone() {
		return (TimeZone) UTC.clone();
	}

	/**
	 * Formats in UTC, or else in the time zone of the context's session (the server's where the
	 * session has none).
	 */
	public static void setTimeZone(DateFormat format, boolean useUTC, IContext context) {
		format.setTimeZone(useUTC ? getUTCTimeZone() : getSessionTimeZone(context));
	}

	public static Calendar getNewCalendarWithSessionTimeZone(IContext context) {
		return Calendar.getInstance(getSessionTimeZone(context));
	}

	private static TimeZone getSessionTimeZone(IContext context) {
		TimeZone timeZone = context.getSession() == null ? null : context.getSession().getTimeZone();
		return timeZone == null ? TimeZone.getDefault() : timeZone;
	}
}
