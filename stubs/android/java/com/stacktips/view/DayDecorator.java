// Stand-in for the calendar view library, which no registry serves: only what the app calls.
package com.stacktips.view;

/**
 * Runs on every day cell after CustomCalendarView has filled the month.
 */
public interface DayDecorator {

    void decorate(DayView dayView);
}
