// Stand-in for the calendar view library, which no registry serves: only what the app calls.
package com.stacktips.view;

import java.util.Date;

/**
 * Told by CustomCalendarView when its month changes and when a day is tapped.
 */
public interface CalendarListener {

    /**
     * The month buttons moved the calendar; firstDayOfNewMonth is the first day of the month now shown.
     */
    void onMonthChanged(Date firstDayOfNewMonth);

    /**
     * A day of the shown month was tapped.
     */
    void onDateSelected(Date selectedDate);
}
