// Stand-in for the calendar view library, which no registry serves: only what the app calls.
package com.stacktips.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.calendar.ids.CalendarViewIds;
import app.calendar.ids.ColorIds;
import app.calendar.ids.CustomCalendarViewStyleable;
import app.calendar.ids.LayoutIds;

/**
 * A month view: a title with the month name and left/right buttons, a row of week-day names and up
 * to six week rows of DayView cells, from the layout custom_calendar_layout. The cells are found by
 * the tags "dayOfWeek1".."dayOfWeek7", "weekRow1".."weekRow6" and "day1".."day42".
 */
public class CustomCalendarView extends LinearLayout {

    private Calendar currentCalendar;
    private int firstDayOfWeek = Calendar.SUNDAY;
    private boolean showOverflowDate = true;
    private CalendarListener calendarListener;
    private List<DayDecorator> decorators;
    private Date selectedDay;

    private int calendarBackgroundColor;
    private int calendarTitleTextColor;
    private int currentDayOfMonthColor;
    private int dayOfMonthTextColor;
    private int dayOfWeekTextColor;
    private int disabledDayBackgroundColor;
    private int disabledDayTextColor;
    private int selectedDayBackgroundColor;
    private int selectedDayTextColor;
    private int titleLayoutBackgroundColor;
    private int weekLayoutBackgroundColor;

    public CustomCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, CustomCalendarViewStyleable.CustomCalendarView, 0, 0);
        calendarBackgroundColor = a.getColor(CustomCalendarViewStyleable.CustomCalendarView_calendarBackgroundColor, context.getColor(ColorIds.white));
        calendarTitleTextColor = a.getColor(CustomCalendarViewStyleable.CustomCalendarView_calendarTitleTextColor, context.getColor(ColorIds.black));
        currentDayOfMonthColor = a.getColor(CustomCalendarViewStyleable.CustomCalendarView_currentDayOfMonthColor, context.getColor(ColorIds.current_day_of_month));
        dayOfMonthTextColor = a.getColor(CustomCalendarViewStyleable.CustomCalendarView_dayOfMonthTextColor, context.getColor(ColorIds.black));
        dayOfWeekTextColor = a.getColor(CustomCalendarViewStyleable.CustomCalendarView_dayOfWeekTextColor, context.getColor(ColorIds.black));
        disabledDayBackgroundColor = a.getColor(CustomCalendarViewStyleable.CustomCalendarView_disabledDayBackgroundColor, context.getColor(ColorIds.day_disabled_background_color));
        disabledDayTextColor = a.getColor(CustomCalendarViewStyleable.CustomCalendarView_disabledDayTextColor, context.getColor(ColorIds.day_disabled_text_color));
        selectedDayBackgroundColor = a.getColor(CustomCalendarViewStyleable.CustomCalendarView_selectedDayBackgroundColor, context.getColor(ColorIds.selected_day_background));
        selectedDayTextColor = a.getColor(CustomCalendarViewStyleable.CustomCalendarView_selectedDayTextColor, context.getColor(ColorIds.white));
        titleLayoutBackgroundColor = a.getColor(CustomCalendarViewStyleable.CustomCalendarView_titleLayoutBackgroundColor, context.getColor(ColorIds.white));
        weekLayoutBackgroundColor = a.getColor(CustomCalendarViewStyleable.CustomCalendarView_weekLayoutBackgroundColor, context.getColor(ColorIds.white));
        a.recycle();

        setOrientation(VERTICAL);
        inflate(context, LayoutIds.custom_calendar_layout, this);
        setBackgroundColor(calendarBackgroundColor);
        findViewById(CalendarViewIds.titleLayout).setBackgroundColor(titleLayoutBackgroundColor);
        findViewById(CalendarViewIds.weekLayout).setBackgroundColor(weekLayoutBackgroundColor);
        ((TextView) findViewById(CalendarViewIds.dateTitle)).setTextColor(calendarTitleTextColor);

        findViewById(CalendarViewIds.leftButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                moveMonth(-1);
            }
        });
        findViewById(CalendarViewIds.rightButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                moveMonth(1);
            }
        });

        for (int i = 1; i <= 42; i++) {
            final DayView dayView = findViewWithTag("day" + i);
            dayView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedDay = dayView.getDate();
                    refresh();
                    if (calendarListener != null)
                        calendarListener.onDateSelected(dayView.getDate());
                }
            });
        }

        refreshCalendar(Calendar.getInstance(Locale.getDefault()));
    }

    /**
     * Shows the month of calendar.
     */
    public void refreshCalendar(Calendar calendar) {
        currentCalendar = (Calendar) calendar.clone();
        refresh();
    }

    /**
     * The calendar of the month shown.
     */
    public Calendar getCurrentCalendar() {
        return currentCalendar;
    }

    public void setFirstDayOfWeek(int firstDayOfWeek) {
        this.firstDayOfWeek = firstDayOfWeek;
        refresh();
    }

    /**
     * Whether the days of the months before and after are shown in the first and last week rows.
     */
    public void setShowOverflowDate(boolean showOverflowDate) {
        this.showOverflowDate = showOverflowDate;
        refresh();
    }

    public void setCalendarListener(CalendarListener calendarListener) {
        this.calendarListener = calendarListener;
    }

    /**
     * The decorators run on every day cell each time the month is drawn.
     */
    public void setDecorators(List<DayDecorator> decorators) {
        this.decorators = decorators;
    }

    private void moveMonth(int months) {
        currentCalendar.set(Calendar.DAY_OF_MONTH, 1);
        currentCalendar.add(Calendar.MONTH, months);
        refresh();
        if (calendarListener != null)
            calendarListener.onMonthChanged(currentCalendar.getTime());
    }

    /**
     * Draws the month of currentCalendar: title, week-day names, the day cells, then the
     * decorators, then the selected day.
     */
    private void refresh() {
        Locale locale = Locale.getDefault();
        ((TextView) findViewById(CalendarViewIds.dateTitle)).setText(new SimpleDateFormat("MMMM yyyy", locale).format(currentCalendar.getTime()));

        String[] weekDays = new DateFormatSymbols(locale).getShortWeekdays();
        for (int i = 0; i < 7; i++) {
            TextView dayOfWeek = findViewWithTag("dayOfWeek" + (i + 1));
            dayOfWeek.setText(weekDays[(firstDayOfWeek - 1 + i) % 7 + 1]);
            dayOfWeek.setTextColor(dayOfWeekTextColor);
        }

        // The first cell is the first day of the week that holds the 1st of the month.
        int month = currentCalendar.get(Calendar.MONTH);
        Calendar day = Calendar.getInstance(locale);
        day.setTime(currentCalendar.getTime());
        day.set(Calendar.DAY_OF_MONTH, 1);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        day.add(Calendar.DAY_OF_MONTH, -((day.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek + 7) % 7));

        Calendar today = Calendar.getInstance(locale);
        DayView selectedView = null;
        for (int week = 1; week <= 6; week++) {
            boolean weekInMonth = false;
            for (int i = 1; i <= 7; i++) {
                DayView dayView = findViewWithTag("day" + ((week - 1) * 7 + i));
                dayView.bind(day.getTime());
                boolean inMonth = day.get(Calendar.MONTH) == month;
                weekInMonth |= inMonth;
                dayView.setEnabled(inMonth);
                if (inMonth) {
                    dayView.setVisibility(View.VISIBLE);
                    dayView.setBackgroundColor(calendarBackgroundColor);
                    dayView.setTextColor(sameDay(day, today) ? currentDayOfMonthColor : dayOfMonthTextColor);
                    if (selectedDay != null && sameDay(day, selectedDay))
                        selectedView = dayView;
                } else {
                    dayView.setVisibility(showOverflowDate ? View.VISIBLE : View.INVISIBLE);
                    dayView.setBackgroundColor(disabledDayBackgroundColor);
                    dayView.setTextColor(disabledDayTextColor);
                }
                day.add(Calendar.DAY_OF_MONTH, 1);
            }
            findViewWithTag("weekRow" + week).setVisibility(weekInMonth ? View.VISIBLE : View.GONE);
        }

        if (decorators != null) {
            for (int i = 1; i <= 42; i++) {
                DayView dayView = findViewWithTag("day" + i);
                for (DayDecorator decorator : decorators)
                    decorator.decorate(dayView);
            }
        }

        if (selectedView != null) {
            selectedView.setBackgroundColor(selectedDayBackgroundColor);
            selectedView.setTextColor(selectedDayTextColor);
        }
    }

    private static boolean sameDay(Calendar day, Calendar other) {
        return day.get(Calendar.YEAR) == other.get(Calendar.YEAR)
                && day.get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR);
    }

    private static boolean sameDay(Calendar day, Date other) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(other);
        return sameDay(day, calendar);
    }
}
