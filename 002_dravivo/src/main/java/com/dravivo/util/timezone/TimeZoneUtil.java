package com.dravivo.util.timezone;

import java.util.TimeZone;

/**
 * Provisional: the time zones the object layer uses.
 */
public class TimeZoneUtil {
	public static TimeZone getUTCTimeZone() {
		return TimeZone.getTimeZone("UTC");
	}
}
