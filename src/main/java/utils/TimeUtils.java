/*
 * Converts the server's UTC time text to local display text: parsing fixes the zone to UTC,
 * formatting uses the device's default zone. Example: 02:00:00 UTC on a UTC+8 device shows as
 * 10:00:00 the same day.
 */
package utils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The server sends its times as UTC text in the pattern below; the app shows them in local time.
 */
public class TimeUtils {

    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * @return the moment the server's UTC time text names, or null when it names none
     */
    public static Date toLocalTime(String utcTime) {
        SimpleDateFormat format = new SimpleDateFormat(PATTERN, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The ParsePosition form returns null on text it can't parse, instead of throwing.
        return format.parse(utcTime, new ParsePosition(0));
    }

    /**
     * @param pattern
     *            "" for the app's display pattern
     * @return the time in the local time zone, or "" for no time
     */
    public static String format(Date time, String pattern) {
        if (time == null)
            return "";
        // No time zone is set here, so the output is in the device's local zone.
        return new SimpleDateFormat(pattern.length() == 0 ? PATTERN : pattern, Locale.US)
                .format(time);
    }

    /**
     * The server's UTC time text in local time, in the display pattern.
     */
    public static String formatTime(String utcTime) {
        return format(toLocalTime(utcTime), "");
    }
}
