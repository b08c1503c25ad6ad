/*
 * Shows a month calendar whose weeks start on Monday, with days from other months hidden.
 * Selecting a day reads the lines of that day's log file through readLogLines. If there are lines,
 * they are listed in a SimpleListDialog; otherwise a no_log_founded toast is shown. Tapping a
 * listed line shows its text in a short toast and closes the dialog.
 */
package com.zalralix.ideait.galdatro.activity;

import android.os.Bundle;
import android.widget.Toast;

import app.galdatro.dialog.SimpleListDialog;
import app.galdatro.model.TitleHolder;

import com.zalralix.ideait.galdatro.R;
import com.stacktips.view.CustomCalendarView;

import ir.mirrajabi.searchdialog.core.BaseSearchDialogCompat;
import ir.mirrajabi.searchdialog.core.SearchResultListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ELCLogListActivity extends ELCBaseActivity {

	CustomCalendarView calendarView;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_elclog_list);
		refreshHeaderTexts(this);
        calendarView = (CustomCalendarView) findViewById(R.id.calendar_view);

        Calendar currentCalendar = Calendar.getInstance(Locale.getDefault());

        // Weeks start on Monday.
        calendarView.setFirstDayOfWeek(Calendar.MONDAY);
        calendarView.refreshCalendar(currentCalendar);

        // Hides days from the previous and next months in the grid.
        calendarView.setShowOverflowDate(false);

        // SETUP DATE SELECT LISTENER
        calendarView.setCalendarListener(new com.stacktips.view.CalendarListener() {
			@Override
			public void onMonthChanged(Date date) { }

			@Override
			public void onDateSelected(Date date) {
				// A date with day 5 and month 3 gives the file name "log-05_03_" plus the year and
				// ".txt".
				SimpleDateFormat dt = new SimpleDateFormat("dd_MM_yyyy");
				String logFileName = "log-"+dt.format(date)+".txt";
				ArrayList<String> logs = readLogLines(logFileName);
				
				// An empty list means the file had no lines to show, so only a toast appears.
				if (logs.size() > 0) {
					showLogs(logs);
				} else {
					showToast(ELCLogListActivity.this, getResources().getString(R.string.no_log_founded));
				}
			}
        });
	}

	private void showLogs(ArrayList<String> logs) {
		// Each log line is wrapped in a TitleHolder so the list dialog can show it.
		final ArrayList<TitleHolder> titles = new ArrayList<>();
		
		for (int i = 0; i < logs.size(); i++) {
			titles.add(new TitleHolder(logs.get(i)));
		}
		
		SimpleListDialog dialog = new SimpleListDialog<TitleHolder>(this, getString(R.string.log_list), "", null, titles, new SearchResultListener<TitleHolder>() {
			@Override
			public void onSelected(BaseSearchDialogCompat dialogInterface, TitleHolder item, int position) {
				Toast.makeText(ELCLogListActivity.this, item.getTitle(), Toast.LENGTH_SHORT).show();
				dialogInterface.dismiss();
			}
		});
		
		dialog.show();
	}
}
