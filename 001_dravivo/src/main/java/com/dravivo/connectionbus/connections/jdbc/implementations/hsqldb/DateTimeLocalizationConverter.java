package com.dravivo.connectionbus.connections.jdbc.implementations.hsqldb;

import java.sql.Timestamp;
import java.time.ZoneId;
import java.time.ZoneOffset;

/**
 * The Java body of the HSQLDB function MX_TOLOCALDATETIME. It must declare exactly this one method,
 * because the configurator takes the first declared method as the function's name.
 */
public class DateTimeLocalizationConverter {

    /**
     * Reads the stored UTC date and time as the wall-clock time of the time zone; an empty zone
     * leaves it in UTC. Example: 2024-01-01 12:00 with "Europe/Amsterdam" gives 2024-01-01 13:00.
     */
    public static Timestamp toLocalDateTime(Timestamp utc, String timeZoneId) {
        if (utc == null || timeZoneId == null || timeZoneId.isEmpty())
            return utc;
        return Timestamp.valueOf(utc.toLocalDateTime().atOffset(ZoneOffset.UTC)
                .atZoneSameInstant(ZoneId.of(timeZoneId)).toLocalDateTime());
    }
}
