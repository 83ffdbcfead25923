package Brinotia;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Formats the current time as an HTTP date (RFC 1123, GMT).
 */
public class Cs2NakedCall {
    /**
     * The key is not kept.
     */
    public Cs2NakedCall(long key) {
    }

    public synchronized String describe(Object[] args) {
        // The arguments are ignored. Each call reads the clock anew in UTC.
        return DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC));
    }
}
