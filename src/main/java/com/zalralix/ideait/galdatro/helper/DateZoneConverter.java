/*
 * Converts a date-time string between the device's default time zone and UTC. It parses with a
 * SimpleDateFormat set to the source zone, switches the same formatter to the target zone and
 * formats again with the same pattern. For example, with pattern "HH:mm" and a default zone of
 * UTC+2, "10:00" becomes "08:00".
 */
package com.zalralix.ideait.galdatro.helper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateZoneConverter {

    public static String localToUtc(String toConvert, String format) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        dateFormat.setTimeZone(TimeZone.getDefault());
        // On a parse failure the stack trace is printed and "" is returned. An invalid pattern
        // throws from the constructor, outside the try.
        String finalConverted = "";
        try {
            Date converted = dateFormat.parse(toConvert);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            finalConverted = dateFormat.format(converted);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return finalConverted;
    }

    public static String utcToLocal(String toConvert, String format) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        String finalConverted = "";
        try {
            Date converted = dateFormat.parse(toConvert);
            dateFormat.setTimeZone(TimeZone.getDefault());
            finalConverted = dateFormat.format(converted);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return finalConverted;
    }
}
