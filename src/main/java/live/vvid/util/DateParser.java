/*
 * Parses UTC timestamps in two fixed formats, choosing the one with milliseconds when the text
 * contains a dot.
 */
package live.vvid.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the server's dates: ISO 8601 in UTC, with or without milliseconds, e.g.
 * "2017-03-01T09:30:00.000Z".
 */
public class DateParser {
    public static Date parse(String text) throws ParseException {
        // For example, "2017-03-01T09:30:00Z" has no dot and takes the second pattern.
        String pattern = text.indexOf('.') >= 0 ? "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" : "yyyy-MM-dd'T'HH:mm:ss'Z'";
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        // The Z is matched as literal text, so without this zone the time would be read in the
        // device's zone.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // A new format on every call means no format object is shared between threads; text that
        // fits neither pattern throws ParseException.
        return format.parse(text);
    }
}
