package Brinotia;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Parses HTTP dates. */
final class DateParser {
    private DateParser() {
    }

    /**
     * Arguments: date text, patterns, key. The
     * date the first matching pattern reads (in GMT, two-digit years from 2000),
     * or null if none matches.
     */
    static Date parse(Object[] args) {
        String value = (String) args[0];
        String[] patterns = (String[]) args[1];
        if (value == null) {
            return null;
        }
        // Strips one pair of surrounding single quotes; a lone "'" is left as is.
        if (value.length() > 1 && value.startsWith("'") && value.endsWith("'")) {
            value = value.substring(1, value.length() - 1);
        }
        TimeZone gmt = TimeZone.getTimeZone("GMT");
        Calendar start = Calendar.getInstance(gmt, Locale.US);
        start.clear();
        // Two-digit years fall in 2000 through 2099, so "98" reads as 2098.
        start.set(2000, Calendar.JANUARY, 1);
        for (String pattern : patterns) {
            // A fresh format per pattern, since SimpleDateFormat keeps parse state and is not
            // thread-safe.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(gmt);
            format.set2DigitYearStart(start.getTime());
            ParsePosition position = new ParsePosition(0);
            Date result = format.parse(value, position);
            // A pattern matches if it reads any characters. Text after the matched part is
            // ignored.
            if (position.getIndex() != 0) {
                return result;
            }
        }
        // Also returns null for an empty pattern array.
        return null;
    }
}
