/*
 * Exposes the calendar's generated layout resource ids as constants in this package. These are the
 * full calendar layouts, the title bar and weekday header, and six week rows that can be inflated
 * to build a month grid.
 */
package app.calendar.ids;

import com.zalralix.ideait.galdatro.R;

public final class LayoutIds {
    /**
     * There are two full calendar layouts, the plain one and the _new one. Callers pick which one
     * to inflate.
     */
    public static final int custom_calendar_layout=R.layout.custom_calendar_layout;
    public static final int custom_calendar_layout_new=R.layout.custom_calendar_layout_new;
    public static final int custom_calendar_title_layout=R.layout.custom_calendar_title_layout;
    public static final int custom_calendar_weeks_layout=R.layout.custom_calendar_weeks_layout;
    /**
     * The six week-row layouts are numbered 1 to 6. That is enough rows for any month, because a
     * month touches at most six calendar weeks.
     */
    public static final int roboto_calendar_week_1=R.layout.roboto_calendar_week_1;
    public static final int roboto_calendar_week_2=R.layout.roboto_calendar_week_2;
    public static final int roboto_calendar_week_3=R.layout.roboto_calendar_week_3;
    public static final int roboto_calendar_week_4=R.layout.roboto_calendar_week_4;
    public static final int roboto_calendar_week_5=R.layout.roboto_calendar_week_5;
    public static final int roboto_calendar_week_6=R.layout.roboto_calendar_week_6;
}
