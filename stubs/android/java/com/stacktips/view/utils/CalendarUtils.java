// Stand-in for the calendar view library's date helper, which no registry serves: only what the app calls.
package com.stacktips.view.utils;

import java.util.Calendar;
import java.util.Date;

public class CalendarUtils {

    /**
     * True when date falls on a day before today.
     */
    public static boolean isPastDay(Date date) {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        return date.before(today.getTime());
    }
}
