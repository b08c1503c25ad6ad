// Stand-in for the calendar view library, which no registry serves: only what the app calls.
package com.stacktips.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

/**
 * One day cell of CustomCalendarView: shows the day of the month and keeps its date.
 */
public class DayView extends TextView {

    private Date date;

    public DayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Gives the cell its day (midnight) and shows the day of the month.
     */
    void bind(Date date) {
        this.date = date;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
    }

    public Date getDate() {
        return date;
    }
}
