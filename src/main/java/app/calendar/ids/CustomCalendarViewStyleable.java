/*
 * Gives the calendar widget's attribute array and a fixed index for each attribute in it. Code
 * that reads styled attributes can use the array to obtain them and the indices to pick single
 * colors.
 */
package app.calendar.ids;

import com.zalralix.ideait.galdatro.R;

public final class CustomCalendarViewStyleable {
    /**
     * The array's order decides which attribute each index constant below selects.
     */
    public static final int[] CustomCalendarView = R.styleable.CustomCalendarView;
    /**
     * These indices are written out by hand as positions 0 to 10 in the CustomCalendarView array.
     * Each one names its attribute only while the array lists those eleven attributes in this same
     * alphabetical order.
     */
    public static final int CustomCalendarView_calendarBackgroundColor = 0;
    public static final int CustomCalendarView_calendarTitleTextColor = 1;
    public static final int CustomCalendarView_currentDayOfMonthColor = 2;
    public static final int CustomCalendarView_dayOfMonthTextColor = 3;
    public static final int CustomCalendarView_dayOfWeekTextColor = 4;
    public static final int CustomCalendarView_disabledDayBackgroundColor = 5;
    public static final int CustomCalendarView_disabledDayTextColor = 6;
    public static final int CustomCalendarView_selectedDayBackgroundColor = 7;
    public static final int CustomCalendarView_selectedDayTextColor = 8;
    public static final int CustomCalendarView_titleLayoutBackgroundColor = 9;
    public static final int CustomCalendarView_weekLayoutBackgroundColor = 10;
}
