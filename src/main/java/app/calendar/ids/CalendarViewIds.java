/*
 * Exposes the calendar widget's generated view ids as constants in this package, so calendar code
 * can refer to them here.
 */
package app.calendar.ids;

import com.zalralix.ideait.galdatro.R;

/**
 * Holds only static constants. Each field copies the matching id, so it stays equal to that id.
 */
public final class CalendarViewIds {
    public static final int daysContainer=R.id.daysContainer;
    public static final int dateTitle=R.id.dateTitle;
    public static final int leftButton=R.id.leftButton;
    public static final int rightButton=R.id.rightButton;
    public static final int titleLayout=R.id.titleLayout;
    public static final int weekLayout=R.id.weekLayout;
}
