/*
 * Exposes the calendar's generated color resource ids as constants in this package, so calendar
 * code can use them without its own resource import.
 */
package app.calendar.ids;

import com.zalralix.ideait.galdatro.R;

/**
 * Each field copies the matching color id. That is the value to pass to a resource lookup, not the
 * color value itself.
 */
public final class ColorIds {
    public static final int black=R.color.black;
    public static final int current_day_of_month=R.color.current_day_of_month;
    public static final int day_disabled_background_color=R.color.day_disabled_background_color;
    public static final int day_disabled_text_color=R.color.day_disabled_text_color;
    public static final int selected_day_background=R.color.selected_day_background;
    public static final int white=R.color.white;
}
