package com.zalralix.ideait.galdatro.helper;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.widget.NumberPicker;
import android.widget.TimePicker;

/**
 * A TimePickerDialog whose minutes go in 5-minute steps (00, 05 ... 55), matching the slots of
 * getNextFiveMinuteSlot. The minute wheel holds the step index; the listener gets the real minute
 * (index * 5).
 */
public class MinuteTimePickerDialog extends TimePickerDialog {

    private static final int TIME_PICKER_INTERVAL = 5;

    private final OnTimeSetListener timeSetListener;

    private TimePicker timePicker;

    /**
     * The spinner (Holo) style is used, because the minute wheel is what gets the 5-minute values.
     * A minute between two steps starts on the step below it.
     */
    public MinuteTimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourView) {
        super(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar, null, hourOfDay, minute / TIME_PICKER_INTERVAL, is24HourView);
        this.timeSetListener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == BUTTON_POSITIVE && timeSetListener != null && timePicker != null) {
            timePicker.clearFocus();
            timeSetListener.onTimeSet(timePicker, timePicker.getCurrentHour(),
                    timePicker.getCurrentMinute() * TIME_PICKER_INTERVAL);
        }
        super.onClick(dialog, which);
    }

    /**
     * The dialog's TimePicker and its minute wheel are found by their framework ids once the view
     * is in the window.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        timePicker = (TimePicker) findViewById(Resources.getSystem().getIdentifier("timePicker", "id", "android"));
        NumberPicker minutePicker = (NumberPicker) timePicker.findViewById(Resources.getSystem().getIdentifier("minute", "id", "android"));
        String[] displayedValues = new String[60 / TIME_PICKER_INTERVAL];
        for (int i = 0; i < displayedValues.length; i++) {
            displayedValues[i] = String.format("%02d", i * TIME_PICKER_INTERVAL);
        }
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(displayedValues.length - 1);
        minutePicker.setDisplayedValues(displayedValues);
    }
}
